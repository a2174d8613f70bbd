/*
 * Runs an hourly background job, only while a network is connected, that fetches the current R, G
 * and S storm levels and posts a notification for each scale whose level has risen. doWork checks
 * the user's opt-in, initialises L, fetches the levels, then passes them to notifyIfRaised.
 * notifyIfRaised runs check once per scale, each with its own notification id and text builders.
 * Prefs keeps the last seen level per letter across runs, and check reads that value before it
 * writes the new one. schedule and cancel control one unique periodic job by its name.
 */
package ir.quarano.app

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.Operation
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import ir.quarano.app.data.L
import ir.quarano.app.data.Prefs
import ir.quarano.app.data.StormLevels
import ir.quarano.app.data.Storms
import ir.quarano.app.data.tr
import java.util.concurrent.TimeUnit

/**
 * بررسی دورهٔ طوفان‌ها در پس‌زمینه (هر ۱ ساعت، با شبکه).
 * فقط وقتی سطح یک مقیاس بالا برود اعلان می‌فرستیم؛ هر تغییر سطح ذخیره می‌شود
 * تا اعلان فقط برای یک ارتقای تازه باشد.
 */
class StormWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        val p = Prefs(applicationContext)
        // When notifications are off, the run reports success without fetching, so WorkManager
        // does not retry it.
        if (!p.stormNotify) return Result.success()
        L.init(applicationContext)
        // A thrown fetch error, or a result whose three levels are all null, returns retry. A
        // result with at least one known level goes on to notifyIfRaised.
        val lv = try { Storms.fetch() } catch (_: Throwable) { null }
            ?.takeIf { it.r != null || it.g != null || it.s != null }
            ?: return Result.retry()
        notifyIfRaised(applicationContext, p, lv)
        return Result.success()
    }

    companion object {
        private const val NAME = "sw_storms"

        fun schedule(ctx: Context) {
            val req = PeriodicWorkRequestBuilder<StormWorker>(1, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // With the UPDATE policy, calling schedule again updates the job already queued under
            // NAME instead of adding a second one.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                NAME, ExistingPeriodicWorkPolicy.UPDATE, req)
        }

        fun cancel(ctx: Context): Operation = WorkManager.getInstance(ctx).cancelUniqueWork(NAME)

        /** برای هر مقیاسی که سطحش بالا رفته اعلان می‌فرستد. */
        fun notifyIfRaised(ctx: Context, p: Prefs, lv: StormLevels) {
            check(ctx, p, "R", lv.r, 2001,
                { n -> tr("⚠ طوفان رادیویی R$n", "⚠ Radio blackout R$n") },
                { n -> tr("اشعه ایکس خورشید به کلاس ${lv.rText} رسیده است (R$n). " +
                          "ارتباطات رادیویی HF در نیمکرهٔ روز ممکن است دچار اختلال شود.",
                          "Solar X-rays have reached class ${lv.rText} (R$n). " +
                          "HF radio communication on the sunlit side of Earth may be disrupted.") }
            )

            check(ctx, p, "G", lv.g, 2002,
                { n -> tr("⚠ طوفان ژئومغناطیسی G$n", "⚠ Geomagnetic storm G$n") },
                { n -> tr("${lv.gText} — طوفان ژئومغناطیسی G$n. " +
                          "احتمال نوسان در شبکه‌های برق، اختلال در GPS و دیده شدن شفق قطبی در عرض‌های بالا.",
                          "${lv.gText} — geomagnetic storm G$n. " +
                          "Possible power-grid fluctuations, GPS disturbances and aurora at high latitudes.") }
            )

            check(ctx, p, "S", lv.s, 2003,
                { n -> tr("⚠ طوفان تابشی S$n", "⚠ Solar radiation storm S$n") },
                { n -> tr("شار پروتون‌های پرانرژی به ${lv.sText} رسیده است (S$n). " +
                          "ماهواره‌ها و پروازهای قطبی ممکن است تحت تأثیر قرار بگیرند.",
                          "Energetic proton flux has reached ${lv.sText} (S$n). " +
                          "Satellites and polar flights may be affected.") }
            )
        }

        /** هشدار یک مقیاس: فقط زمانی خبر می‌دهد که سطح نسبت به آخرین سطح ذخیره‌شده بالا رفته باشد. */
        private fun check(
            ctx: Context,
            p: Prefs,
            letter: String,
            level: Int?,
            id: Int,
            title: (Int) -> String,
            body: (Int) -> String
        ) {
            // An unknown level leaves the stored level as it was, so the next known reading is
            // compared with the older value.
            if (level == null) return                                    // سطح ناشناخته → عبور
            val last = p.lastLevel(letter)
            // Example: stored 1, fetched 3, scale on → posts "R3" and stores 3. Next hour 3 → no
            // post. Then 2 → stores 2, and a later 3 posts again. Level 0 never posts. A disabled
            // scale still has its level stored.
            if (level > 0 && level > last && p.scaleOn(letter)) {       // ارتقای واقعی + مقیاس فعال
                Notifier.postStorm(ctx, id, title(level), body(level))
            }
            // The level is written only when it changed, which includes a drop, so a later rise
            // counts as new.
            if (level != last) p.setLastLevel(letter, level)            // ذخیرهٔ سطح تازه
        }
    }
}
