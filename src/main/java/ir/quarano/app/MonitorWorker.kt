/*
 * Runs a periodic background check through Monitor.run, records its outcome in Prefs and posts at
 * most one notification per run through Notifier. Prefs carries state between runs: failStreak
 * drives a two-run grace for site-down problems, and lastAlertKey/lastAlertAt remove duplicate
 * alerts. schedule enqueues the unique 15-minute job, which needs a network connection, and cancel
 * removes it.
 */
package ir.quarano.app

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import ir.quarano.app.data.AdminConfig
import ir.quarano.app.data.L
import ir.quarano.app.data.Monitor
import ir.quarano.app.data.Prefs
import ir.quarano.app.data.Problem
import ir.quarano.app.data.Tm
import java.util.concurrent.TimeUnit

/** عامل نگهبان: بررسی دوره‌ای، ثبت آخرین بررسی و اعلان مشکل یا برقراری دوباره. */
class MonitorWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val p = Prefs(applicationContext)
        L.init(applicationContext)
        // Skipped runs still return success, so WorkManager keeps the periodic schedule without
        // retrying.
        if (!p.adminUnlocked || !p.notifyEnabled) return Result.success()

        // Any failure of Monitor.run becomes null, which counts as a failed run below.
        val r = try { Monitor.run() } catch (_: Throwable) { null }
        p.lastCheck = Tm.show(Tm.now()) + if (r?.healthy == true) " — سالم" else " — مشکل"

        // grace دو-دوره: وقفهٔ گذرای سایت در اولین دوره اعلان «down» نمی‌سازد.
        var problems: List<Problem> = r?.problems ?: emptyList()
        val siteDown = problems.filter { it.code.startsWith("down:") }
        if (r == null || siteDown.isNotEmpty()) {
            // Example: from 0, a first failing run sets failStreak to 1 and drops the down:
            // problems, and a second consecutive one sets it to 2 and keeps them.
            p.failStreak++
            if (p.failStreak < 2) problems = problems - siteDown.toSet()
        } else p.failStreak = 0

        // Sorting makes the key independent of problem order, so the same set of codes counts as
        // the same alert.
        val key = problems.map { it.code }.sorted().joinToString("|")
        val nowMs = System.currentTimeMillis()
        val recovered = r != null && siteDown.isEmpty() && problems.isEmpty() && p.lastAlertKey.isNotEmpty()
        // A problem set is posted again only when it changes or after two hours since the last
        // alert.
        val notifyProblem = problems.isNotEmpty() &&
            (key != p.lastAlertKey || nowMs - p.lastAlertAt > 2 * 3600_000L)

        if (notifyProblem) {
            Notifier.post(
                applicationContext,
                "⚠ مشکل در بروزرسانی QuaraNo",
                problems.joinToString("\n") { it.message },
            )
            p.lastAlertKey = key
            p.lastAlertAt = nowMs
        } else if (recovered) {
            Notifier.post(
                applicationContext,
                "✓ بروزرسانی برقرار شد",
                "آخرین داده: " + Tm.show(r!!.lastData),
            )
            // Clearing the key means recovery is announced once, until a new alert is posted.
            p.lastAlertKey = ""
        }
        // else: سالم و اعلانی در کار نیست → فقط لاگ (بالا)، بدون نوتیفیکیشن.

        return Result.success()
    }

    companion object {
        private const val NAME = "sw_monitor"

        fun schedule(ctx: Context) {
            val req = PeriodicWorkRequestBuilder<MonitorWorker>(AdminConfig.CHECK_EVERY_MINUTES, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .build()
            WorkManager.getInstance(ctx)
                .enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.UPDATE, req)
        }

        fun cancel(ctx: Context) = WorkManager.getInstance(ctx).cancelUniqueWork(NAME)
    }
}
