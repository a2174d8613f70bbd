package ir.quarano.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test

class HomeTest : AppTest() {
    @Test fun startsOnHomeWithTopBarAndTabs() {
        rule.onNodeWithText("SkyWatch.example").assertIsDisplayed()
        for (tab in listOf("خانه", "پیام", "درباره", "تنظیمات")) rule.onNodeWithText(tab).assertIsDisplayed()
    }

    @Test fun liveDataFillsHeroReportAndTilesAndRefreshReloads() {
        waitFor("● Live")
        // the hero and the report card both tell the report sentence, and both show the hourly time
        assertEquals(2, count("Solar wind speed is 468 km/s, the Kp index is 4, the X-ray flux is around class C2.5"))
        rule.onNodeWithText("Unsettled geomagnetic field", substring = true).assertIsDisplayed()
        rule.onNodeWithText("Last updated: ", substring = true).assertIsDisplayed()
        assertEquals(2, count("2026/12/16 14:00:00"))
        for (v in listOf("468", "4.3", "152.3", "C2.5", "-3.6", "7.9", "-24", "118")) rule.onNodeWithText(v).assertExists()

        feed.write("hourly.json", java.io.File(feed.dir, "hourly.json").readText().replace("468", "512"))
        rule.onNodeWithText("↻ Refresh").performClick()
        waitFor("Solar wind speed is 512 km/s")
        rule.onNodeWithText("512").assertExists()
    }
}
