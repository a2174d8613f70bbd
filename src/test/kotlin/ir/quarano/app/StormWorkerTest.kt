/*
 * Runs StormWorker directly, outside WorkManager, against a feed showing Kp 6 and an X2 flare,
 * with alerts on and every stored level at zero. The tests check which raised scales are posted
 * and which levels are stored, and that a failed fetch or disabled alerts leave both alone.
 */
package ir.quarano.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import ir.quarano.app.data.Prefs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StormWorkerTest {
    @get:Rule val feed = Feed()
    private val prefs get() = Prefs(ctx)
    /**
     * Builds a new worker on each call and blocks on doWork, so its Result can be compared
     * directly.
     */
    private fun run() = runBlocking { TestListenableWorkerBuilder<StormWorker>(ctx).build().doWork() }

    @Before fun setUp() {
        grantNotifications()
        prefs.lang = "en"; prefs.stormNotify = true
        for (s in listOf("R", "G", "S")) { prefs.setLastLevel(s, 0); prefs.setScaleOn(s, true) }
        // Kp 6 (G2) and an X2 flare (R3) in the feed; protons 10^-0.35 pfu (S0)
        feed.hourly { it.replace("\"kp_index\": 4.33", "\"kp_index\": 6").replace("C2.5", "X2.0") }
    }

    @Test fun postsEachRaisedScaleOnceWithItsLevel() {
        assertEquals(Result.success(), run())
        assertEquals(listOf("⚠ Radio blackout R3", "⚠ Geomagnetic storm G2"), notifications())
        assertEquals(listOf(3, 2, 0), listOf("R", "G", "S").map { prefs.lastLevel(it) })
        assertEquals(Result.success(), run())
        // The second run finds the same levels already stored and posts nothing new.
        assertEquals(2, notifications().size)
    }

    @Test fun aScaleSwitchedOffIsStoredButNotPosted() {
        prefs.setScaleOn("R", false)
        run()
        assertEquals(listOf("⚠ Geomagnetic storm G2"), notifications())
        // Switching a scale off only silences it; its level is still tracked.
        assertEquals(3, prefs.lastLevel("R"))
    }

    @Test fun aFailedFetchRetriesAndChangesNothing() {
        feed.stop()
        assertEquals(Result.retry(), run())
        // A failed fetch stores nothing, so the levels stay at the zeros set in setUp.
        assertEquals(listOf(0, 0, 0), listOf("R", "G", "S").map { prefs.lastLevel(it) })
        assertEquals(emptyList<String>(), notifications())
    }

    @Test fun withAlertsOffItDoesNothing() {
        prefs.stormNotify = false
        assertEquals(Result.success(), run())
        assertEquals(emptyList<String>(), notifications())
        assertEquals(0, prefs.lastLevel("G"))
    }
}
