/*
 * UI and worker tests for the admin area, the password gate, the background monitor worker and the
 * problem notification's tap target. Feed.monitoring rewrites the stub's monitoring page so that
 * each parameter is a chosen number of minutes old. A test then triggers a check (opening admin,
 * advancing the clock, tapping recheck or running the worker) and asserts on screen text, Prefs or
 * notifications. The worker tests depend on shared Prefs fields to remember earlier runs: the
 * failure streak, the last alert key and time, and the last check.
 */
package ir.quarano.app

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import ir.quarano.app.data.Prefs
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** A monitoring page whose parameters were last set the given minutes ago (the server's clock is now). */
fun Feed.monitoring(vararg agesMin: Long) {
    // Times are written as Tehran wall-clock text with no zone, so an age of 10 means ten minutes
    // before now in that zone.
    val now = LocalDateTime.now(ZoneId.of("Asia/Tehran"))
    // Ages pair with these keys by index, so at most four ages can be passed; a fifth throws
    // IndexOutOfBoundsException.
    val keys = listOf("solar_wind_speed_km_s", "kp_index", "f10_7_index", "proton")
    // Example: monitoring(10, 30) gives
    // {"station":"test","params":{"solar_wind_speed_km_s":{"value":1.5,...},"kp_index":{"value":2.5,...}}},
    // because i + 1.5 turns index 0 into 1.5 and index 1 into 2.5.
    write("monitoring.json", "{\"station\":\"test\",\"params\":{" + agesMin.withIndex().joinToString(",") { (i, age) ->
        "\"${keys[i]}\":{\"value\":${i + 1.5},\"time\":\"${now.minusMinutes(age).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))}\"}"
    } + "}}")
}

/**
 * Every test here starts with admin unlocked and three parameters aged 10, 30 and 60 minutes.
 */
class AdminTest : AppTest() {
    private val prefs get() = Prefs(ctx)

    override fun prepare() {
        // AppTest has just reset adminUnlocked to false, so this unlocks admin before MainActivity
        // starts.
        if (!prefs.adminUnlocked) prefs.adminUnlocked = true
        // All three parameters are fresh, so the first check is healthy; tests that need stale
        // data rewrite the file before calling openAdmin.
        feed.monitoring(10, 30, 60)
    }

    /** Opens the admin tab and waits for its first check, whose cards shift the ones below. */
    private fun openAdmin() {
        // With admin unlocked, a long press on the top bar title opens the admin tab. With admin
        // locked, LoginTest shows that the same gesture gives a password field instead.
        rule.onNodeWithText("SkyWatch.example").performTouchInput { longClick() }
        waitFor("وضعیت مانیتورینگ")
        // The wait ends when the "no check yet" placeholder is gone, meaning the first check's
        // cards are in place.
        rule.waitUntil(10_000) { count("هنوز بررسی‌ای انجام نشده است") == 0 }
    }

    @Test fun monitorShowsAFreshFeedGreenWithItsEndpointsAndParameters() {
        openAdmin()
        // The healthy headline appears only when every endpoint answers and every parameter is
        // fresh.
        waitFor("✓ همه چیز سالم است")
        rule.onNodeWithText("مدیر").assertExists() // the bottom bar's admin tab
        // The URL is wrapped in the same left-to-right isolate marks that Fa.ltr adds.
        rule.onNodeWithText("hourly: \u2066http://data-feed.example/hourly_solar_activity.aspx\u2069  ✓", substring = true).assertExists()
        // "3 of 3 parameters up to date" follows from the three ages set in prepare.
        scrollTo("3 از 3 پارامتر بروز است")
        rule.onNodeWithText("سرعت باد خورشیدی").assertExists()
        scrollTo("وضعیت منابع داده")
        rule.onNodeWithText("monitoring").performClick() // its row opens the URL and the raw answer
        rule.onNodeWithText("http://data-feed.example/monitoring.aspx").assertExists()
        rule.onNodeWithText("\"station\":\"test\"", substring = true).assertExists()
        scrollTo("فیلدهای مانیتورینگ")
        rule.onNodeWithText("station").assertExists()
    }

    @Test fun staleParametersAndAMissingEndpointTurnTheHeadlineAmberThenRed() {
        // Kp is now 180 minutes old, which is past the freshness limit the headline uses, while
        // the other two parameters stay fresh.
        feed.monitoring(10, 180, 60)
        openAdmin()
        waitFor("⚠ هشدار: برخی داده‌ها بروز نیستند")
        // The 180 minutes show as 3 hours and 0 minutes.
        rule.onNodeWithText("• شاخص Kp از 3 ساعت و 0 دقیقه پیش بروز نشده").assertExists()

        // the screen checks again every 60 s
        feed.delete("alerts.json")
        // Advancing 61 s of the Compose clock passes the 60 s recheck interval, so the next check
        // sees the missing alerts endpoint.
        rule.mainClock.advanceTimeBy(61_000)
        waitFor("✗ مشکل جدی")
        rule.onNodeWithText("• alerts پاسخ نمی‌دهد: HTTP 404").assertExists()

        // All three ages are now past the limit. The recheck button runs a check at once instead
        // of waiting for the timer.
        feed.monitoring(200, 180, 190)
        rule.onNodeWithText("بررسی دوباره").performClick()
        waitFor("هیچ‌کدام از پارامترها بروز نشده‌اند")
    }

    @Test fun notificationSwitchSchedulesTheWorkerAndLogoutStopsIt() {
        grantNotifications()
        openAdmin()
        scrollTo("اعلان مشکل در پس‌زمینه")
        // After the scroll, the notification switch must be the only toggleable node, since onNode
        // fails when several match.
        rule.onNode(isToggleable()).performClick()
        assertTrue(prefs.notifyEnabled)
        // Turning the switch on enqueues exactly one unique work item named sw_monitor.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), uniqueWork("sw_monitor"))
        scrollTo("خروج از حساب مدیر")
        rule.onNodeWithText("خروج از حساب مدیر").performClick()
        // Logging out returns to Home, where the live badge shows.
        waitFor("● Live")
        // Logging out clears both flags.
        assertEquals(listOf(false, false), listOf(prefs.adminUnlocked, prefs.notifyEnabled))
        // The periodic work is cancelled, not only left disabled.
        assertEquals(listOf(WorkInfo.State.CANCELLED), uniqueWork("sw_monitor"))
        // An exact match, so only the admin tab's own label counts; other texts that contain the
        // word do not.
        assertEquals(0, count("مدیر", substring = false))
    }
}

/**
 * Admin stays locked here, as AppTest leaves it, so the long press leads to the password field.
 */
class LoginTest : AppTest() {
    @Test fun loginRefusesAWrongPassword() {
        rule.onNodeWithText("SkyWatch.example").performTouchInput { longClick() }
        rule.onNode(hasSetTextAction()).performTextInput("not-the-password")
        rule.onNodeWithText("ورود").performClick()
        waitFor("رمز اشتباه است")
        assertEquals(0, count("مدیر", substring = false))
        assertFalse(Prefs(ctx).adminUnlocked)
    }
}

/**
 * Runs MonitorWorker directly, with no activity. Only the Feed rule is set up, and ctx gives the
 * application.
 */
@RunWith(AndroidJUnit4::class)
class MonitorWorkerTest {
    @get:Rule val feed = Feed()
    private val prefs get() = Prefs(ctx)
    private val nm get() = ctx.getSystemService(NotificationManager::class.java)

    /** Runs the worker once; returns the notification it posted, or null. */
    private fun run(): Notification? {
        // Clearing first means singleOrNull sees only this run's notification. It returns null
        // when there are none, and also when there are several.
        nm.cancelAll()
        // The worker must report success whether or not it found a problem.
        assertEquals(Result.success(), runBlocking { TestListenableWorkerBuilder<MonitorWorker>(ctx).build().doWork() })
        return shadowOf(nm).allNotifications.singleOrNull()
    }
    /**
     * The problem details are carried in the big-text extra.
     */
    private val Notification.text get() = extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString()

    @Before fun setUp() {
        grantNotifications()
        // Resets the worker's memory: failure streak, last alert key and time, and the last-check
        // line.
        prefs.apply { adminUnlocked = true; notifyEnabled = true; failStreak = 0; lastAlertKey = ""; lastAlertAt = 0; lastCheck = "" }
        // Two fresh parameters make the default run healthy.
        feed.monitoring(10, 30)
    }

    @Test fun aHealthyFeedIsLoggedWithoutNotification() {
        assertEquals(null, run())
        // The last-check line ends with the healthy mark even when nothing is posted.
        assertTrue(prefs.lastCheck.endsWith("— سالم"))
    }

    /**
     * Sequence of runs: a new problem posts, the same problem posts nothing, it posts again once
     * two hours have passed, recovery posts once, and then nothing posts.
     */
    @Test fun aProblemIsPostedOnceUntilTwoHoursPassThenItsRecovery() {
        feed.monitoring(10, 180)
        assertTrue(run()!!.text.contains("شاخص Kp از"))
        assertTrue(prefs.lastCheck.endsWith("— مشکل"))
        assertEquals(null, run())
        // 2 * 3600_000 - 1000 puts the last alert 7,201,000 ms ago, one second past the two-hour
        // window.
        prefs.lastAlertAt = System.currentTimeMillis() - 2 * 3600_000L - 1000
        assertTrue(run() != null)

        feed.monitoring(10, 30)
        assertEquals("✓ بروزرسانی برقرار شد", run()!!.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(null, run())
    }

    /**
     * The first run posts the stale Kp problem. Then Kp is fresh but charts is missing: the first
     * failing run only counts the failure, and the second posts it.
     */
    @Test fun aSiteDownIsPostedFromTheSecondFailingRun() {
        feed.monitoring(10, 180)
        assertTrue(run() != null)
        feed.monitoring(10, 30)
        feed.delete("charts.json")
        assertEquals(null, run()) // the grace run: no alert, and no recovery either
        assertTrue(run()!!.text.contains("charts پاسخ نمی‌دهد"))
    }

    /**
     * While admin is locked the worker still returns success, but it checks nothing and leaves
     * lastCheck empty.
     */
    @Test fun nothingRunsWhileAdminIsLocked() {
        prefs.adminUnlocked = false
        feed.monitoring(10, 180)
        assertEquals(null, run())
        assertEquals("", prefs.lastCheck)
    }
}

/** The problem notification's tap opens the admin tab, or Home when admin is locked. */
@RunWith(AndroidJUnit4::class)
class NotificationTapTest {
    /**
     * An empty compose rule, because ActivityScenario launches the activity itself from the
     * notification's intent.
     */
    @get:Rule val feed = Feed()
    @get:Rule val rule = createEmptyComposeRule()

    private fun tap(unlocked: Boolean): ActivityScenario<MainActivity> {
        // WorkManager is set up by hand, since this class does not use AppTest's chain.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        grantNotifications()
        Prefs(ctx).apply { lang = "en"; adminUnlocked = unlocked }
        // Posting builds the notification together with its content PendingIntent.
        Notifier.post(ctx, "⚠ مشکل", "x")
        val n = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // Launching the intent saved inside the PendingIntent stands in for a tap on the
        // notification.
        return ActivityScenario.launch(shadowOf(n.contentIntent).savedIntent)
    }

    @Test fun opensAdminWhenUnlocked() {
        tap(true).use { rule.onNodeWithText("وضعیت مانیتورینگ").assertExists() }
    }

    @Test fun opensHomeWhenLocked() {
        tap(false).use {
            rule.onNodeWithText("SkyWatch.example").assertExists()
            rule.onNodeWithText("☀  Solar monitoring").assertExists()
        }
    }
}
