/*
 * Drives the Settings screen through the Compose test rule: switching between Persian and English,
 * and turning storm alerts on, off and past a refused permission. prepare raises Kp in the hourly
 * feed to G2 and zeroes every stored level with each scale on, so turning alerts on has a raised G
 * level to post. Each test checks the screen, the stored Prefs and the scheduled work together.
 */
package ir.quarano.app

import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.WorkInfo
import ir.quarano.app.data.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTest() {
    /**
     * A getter, so each read builds a new Prefs on ctx and sees what the app stored last.
     */
    private val prefs get() = Prefs(ctx)
    /**
     * Toggleables in composition order: 0 is the master alert switch, 1 to 3 the per-scale
     * switches, of which 2 is G.
     */
    private fun switch(i: Int) = rule.onAllNodes(isToggleable())[i]

    override fun prepare() {
        // Kp 6 in the feed: G2
        feed.hourly { it.replace("\"kp_index\": 4.33", "\"kp_index\": 6") }
        for (s in listOf("R", "G", "S")) { prefs.setLastLevel(s, 0); prefs.setScaleOn(s, true) }
    }

    /** Opens Settings and lets its fetch of the storm levels land. */
    private fun openSettings() {
        rule.onNodeWithText("تنظیمات").performClick()
        // About a second of sleeps, each followed by an idle wait, so the fetch has time to return
        // and recompose the screen.
        repeat(20) { Thread.sleep(50); rule.waitForIdle() }
    }

    @Test fun languageSwitchesTextsAndDirectionAndIsKeptForTheNextStart() {
        openSettings()
        rule.onNodeWithText("فارسی").performClick()
        rule.onNodeWithText("زبان").assertExists()
        rule.onNodeWithText("هشدارها خاموش است").assertExists()
        // right to left: the label stands right of the buttons
        assertTrue(rule.onNodeWithText("زبان").getBoundsInRoot().left > rule.onNodeWithText("English").getBoundsInRoot().left)
        assertEquals("fa", prefs.lang)
        rule.onNodeWithText("خانه").performClick()
        waitFor("☀  پایش زنده خورشید")

        // Recreating the activity shows that the language is read back from Prefs, since the
        // status line must come up in Persian again.
        rule.activityRule.scenario.recreate()
        waitFor("● آنلاین")
        rule.onNodeWithText("تنظیمات").performClick()
        rule.onNodeWithText("English").performClick()
        rule.onNodeWithText("Language").assertExists()
        assertTrue(rule.onNodeWithText("Language").getBoundsInRoot().left < rule.onNodeWithText("فارسی").getBoundsInRoot().left)
        assertEquals("en", prefs.lang)
    }

    @Test fun stormAlertsPostRaisedLevelsScheduleTheWorkerAndStopIt() {
        grantNotifications()
        openSettings()
        // The scale switches stay disabled while the master switch is off.
        for (i in 1..3) switch(i).assertIsNotEnabled()
        switch(0).assertIsOff().performClick()
        switch(0).assertIsOn()
        // Turning alerts on posts at once, because the feed's G2 is above the stored 0.
        assertEquals(listOf("⚠ Geomagnetic storm G2"), notifications())
        assertTrue(prefs.stormNotify)
        assertEquals(listOf(WorkInfo.State.ENQUEUED), uniqueWork("sw_storms"))
        for (i in 1..3) switch(i).assertIsEnabled()
        switch(2).performClick() // G off
        assertFalse(prefs.scaleOn("G"))

        switch(0).performClick()
        rule.waitForIdle()
        assertFalse(prefs.stormNotify)
        assertEquals(listOf(WorkInfo.State.CANCELLED), uniqueWork("sw_storms"))
        rule.onNodeWithText("Alerts are off").assertExists()
    }

    @Test fun aRefusedPermissionShowsTheHintAndLeavesAlertsOff() {
        openSettings()
        switch(0).performClick()
        // No permission was granted in this test, so the click asks for one, and the test answers
        // that request as denied on the UI thread.
        val req = shadowOf(rule.activity).lastRequestedPermission
        rule.runOnUiThread {
            rule.activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        waitFor("Notification permission was denied")
        switch(0).assertIsOff()
        assertFalse(prefs.stormNotify)
        assertEquals(emptyList<String>(), notifications())
    }
}
