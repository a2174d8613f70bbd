/*
 * Home screen tests over the stub's sample feed. Each test edits a feed file (hourly, charts or
 * alerts), calls refresh() and checks the texts derived from it. Images count as loaded when their
 * URL appears in Coil's memory cache, which shows they were fetched through the stub's proxy.
 */
package ir.quarano.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import coil.Coil
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HomeTest : AppTest() {
    /**
     * Cache keys begin with the request URL. A missing memory cache gives false.
     */
    private fun cached(url: String) = Coil.imageLoader(ctx).memoryCache?.keys?.any { it.key.startsWith(url) } == true

    @Test fun startsOnHomeWithTopBarAndTabs() {
        rule.onNodeWithText("SkyWatch.example").assertIsDisplayed()
        // The tab labels are matched in Persian even though AppTest sets English.
        for (tab in listOf("خانه", "پیام", "درباره", "تنظیمات")) rule.onNodeWithText(tab).assertIsDisplayed()
    }

    @Test fun liveDataFillsHeroReportAndTilesAndRefreshReloads() {
        waitFor("● Live")
        // the hero and the report card both tell the report sentence, and both show the hourly time
        assertEquals(2, count("Solar wind speed is 468 km/s, the Kp index is 4, the X-ray flux is around class C2.5"))
        rule.onNodeWithText("Unsettled geomagnetic field", substring = true).assertIsDisplayed()
        assertEquals(2, count("2026/12/16 14:00:00"))
        // Whole values show no decimals, so wind 468.0 becomes "468". Fa.num's one-decimal default
        // turns Kp 4.33 into "4.3".
        for (v in listOf("468", "4.3", "152.3", "C2.5", "-3.6", "7.9", "-24", "118")) rule.onNodeWithText(v).assertExists()

        // Replaces every "468" in the hourly file, not only the wind speed.
        feed.hourly { it.replace("468", "512") }
        refresh()
        // The new sentence shows that the refresh reloaded hourly.json.
        waitFor("Solar wind speed is 512 km/s")
        rule.onNodeWithText("512").assertExists()
    }

    @Test fun oneFailingEndpointIsNamedWhileTheRestShowsUntilAGoodRefresh() {
        feed.delete("charts.json")
        refresh()
        // One failed endpoint does not take the page out of the live state.
        assertEquals(1, count("● Live"))
        scrollTo("Some data is temporarily unavailable")
        // The notice names the failed endpoint along with the stub's status code.
        rule.onNodeWithText("Charts: HTTP 404", substring = true).assertExists()

        // Restores the file from the source sample folder, since the temporary copy's version was
        // deleted.
        File("stubs/sample/charts.json").copyTo(File(feed.dir, "charts.json"))
        refresh()
        scrollTo("code.example/project")
        assertEquals(0, count("Some data is temporarily unavailable"))
    }

    @Test fun alertsShowInTickerListAndCardWithTheirAge() {
        // The date is Tehran wall-clock time, minute precision and no zone, to match the feed's
        // format.
        val twoHoursAgo = LocalDateTime.now(ZoneId.of("Asia/Tehran")).minusHours(2).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
        // The second alert has an empty date and no English text.
        feed.write("alerts.json", """[{"alertid":"1","alertdate":"$twoHoursAgo","peralert":"طوفان","enalert":"Storm watch"},{"alertid":"2","alertdate":"","peralert":"بدون انگلیسی"}]""")
        refresh()
        waitFor("Storm watch")
        // 120 minutes passes Fa.ago's 60 check and falls under 1440, so it shows 120 / 60 = 2 h.
        // Only one alert has an age.
        assertEquals(1, count(" (2 h ago)"))
        // An alert with no English text shows its Persian text.
        rule.onNodeWithText("بدون انگلیسی").assertExists()
        // Tapping the ticker's label opens the list, which adds a second copy of the alert.
        rule.onNodeWithText("Alerts:").performClick()
        rule.waitForIdle()
        assertEquals(2, count("Storm watch"))
        scrollTo("2 h ago") // AlertsCard
        assertEquals(3, count("Storm watch"))

        feed.write("alerts.json", "[]")
        refresh()
        waitFor("No alerts recorded")
        assertEquals(0, count("Storm watch"))
    }

    @Test fun scenesTiersAndDashboardFollowTheThresholds() {
        // Kp becomes 6, the X-ray class becomes M1.2, and F10.7 is removed, so that field in the
        // hour is null.
        feed.hourly { it.replace("\"kp_index\": 4.33", "\"kp_index\": 6").replace("C2.5", "M1.2").replace("\"f10_7_index\": 152.3,", "") }
        refresh()
        waitFor("the Kp index is 6")
        scrollTo("Current conditions")
        assertEquals(2, count("Active", substring = false)) // Sun (M flare) and Earth (Kp 6)
        assertEquals(1, count("Calm", substring = false))   // solar wind 468 km/s, Bt 7.9
        scrollTo("☀ Solar activity")
        rule.onNodeWithText("X-ray: M1.2").assertExists()
        scrollTo("Strong activity") // aurora tier 3 from Kp 6
        scrollTo("☀  Current Solar Activity")
        // no F10.7 in the hour: the dashboard falls back to the chart's "sfu" series
        val sfu = JSONObject(File(feed.dir, "charts.json").readText()).getJSONObject("data").getJSONArray("sfu")
        // The last sfu point shows with no decimals.
        rule.onNodeWithText("%.0f".format(sfu.getDouble(sfu.length() - 1))).assertExists()
        scrollTo("Earth · Kp")
        rule.onNodeWithText("Storm", substring = false).assertExists()
    }

    @Test fun chartsShowLastValueRangeAndDayChips() {
        val charts = JSONObject(File(feed.dir, "charts.json").readText())
        // temp becomes a one-point series; the temperature chart is later expected to show the
        // no-data text.
        charts.getJSONObject("data").put("temp", org.json.JSONArray().put(95000))
        feed.write("charts.json", charts.toString())
        refresh()
        scrollTo("30 days")
        val wind = charts.getJSONObject("data").getJSONArray("wind").let { a -> (0 until a.length()).map { a.getDouble(it) } }
        // Each day is 24 hourly points, so range(3) takes the last 72 wind values.
        fun range(days: Int) = wind.takeLast(days * 24).let { "min %.0f · max %.0f".format(it.min(), it.max()) }
        val sfu = charts.getJSONObject("data").getJSONArray("sfu").let { it.getDouble(it.length() - 1) }
        rule.onNodeWithText("%.0f sfu".format(sfu), substring = true).assertExists()
        // Three days is the range shown before any chip is tapped.
        rule.onNodeWithText(range(3)).assertExists()
        rule.onNodeWithText("1 day").performClick()
        rule.onNodeWithText(range(1)).assertExists()
        // Guards the chip check: if the two ranges were equal, the 1-day assertion would prove
        // nothing.
        assertNotEquals(range(1), range(3))
        scrollTo("Solar wind temperature")
        scrollTo("No data to display")
    }

    @Test fun stormChartsBadgeTheLevels() {
        val charts = JSONObject(File(feed.dir, "charts.json").readText())
        val data = charts.getJSONObject("data")
        // New last points: X-ray 2.0e-5 is expected as R1, Kp 6.33 as G2 and proton 15 as S1.
        for ((k, v) in listOf("xray" to 2.0e-5, "kp" to 6.33, "proton" to 15.0)) data.getJSONArray(k).put(v)
        feed.write("charts.json", charts.toString())
        refresh()
        scrollTo("Radio Blackout")
        rule.onNodeWithText("R1").assertExists()
        scrollTo("Geomagnetic Storm")
        rule.onNodeWithText("G2").assertExists()
        scrollTo("Solar Radiation Storm")
        rule.onNodeWithText("S1").assertExists()
    }

    @Test fun sunImagesShowTheChosenWavelengthFromTheStub() {
        val sdo = "https://sdo.gsfc.nasa.gov/assets/img/latest/latest_1024_"
        // The Enlil player's title on screen too: with the Sun card last on screen, the list may
        // prefetch the player below it without placing it, and its autoplay then keeps Compose busy.
        scrollTo("WSA-Enlil model — solar wind")
        rule.onNodeWithText("Visible light · sunspots").assertExists()
        // The cache hit shows the https image came through the stub's tunnel.
        rule.waitUntil(10_000) { cached(sdo + "HMIIF.jpg") }
        rule.onNodeWithText("131 Å").performScrollTo().performClick()
        rule.onNodeWithText("Teal · flares and hot plasma").assertExists()
        assertEquals(2, count("131 Å", substring = false)) // the chip and the image's label
        rule.waitUntil(10_000) { cached(sdo + "0131.jpg") }
        assertEquals(0, count("Could not connect"))
    }

    @Test fun enlilPlayerStepsThroughTheHours() {
        // Enlil's frames for the last 40 hours, on the image host
        val end = ZonedDateTime.now(ZoneId.of("Asia/Tehran")).truncatedTo(ChronoUnit.HOURS)
        // Any image bytes work as frames; the app's own PNG is reused for all 40.
        val png = File("src/main/res/drawable/space_sun_1.png").readBytes()
        val urls = (0 until 40).map { "dailyimage/imf/" + end.minusHours(it.toLong()).format(DateTimeFormatter.ofPattern("yyMMddHH")) + ".jpg" }
        urls.forEach { File(feed.dir, it).apply { parentFile.mkdirs() }.writeBytes(png) }

        scrollTo("WSA-Enlil model — solar wind")
        // the player preloads every frame, so that its steps come from the memory cache
        rule.waitUntil(10_000) { urls.all { cached("http://images.example/$it") } }
        rule.onNodeWithText("Pause").performClick()
        // The player is paused first, then the current frame number N is read from its "N/40"
        // label.
        val at = Regex("(\\d+)/40").find(rule.onAllNodesWithText("/40", substring = true).fetchSemanticsNodes().single()
            .config[SemanticsProperties.Text].first().text)!!.groupValues[1].toInt()
        rule.onNodeWithText("◀").performClick()
        rule.onNodeWithText("${at - 1}/40", substring = true).assertExists()
        // One step back and two forward leave the player one frame past where it paused.
        rule.onNodeWithText("▶").performClick(); rule.onNodeWithText("▶").performClick()
        rule.onNodeWithText("${at + 1}/40", substring = true).assertExists()
        rule.onNodeWithText("Play").assertExists()
    }

    @Test fun teamPhotosAndCreditsLink() {
        scrollTo("About our team")
        scrollTo("Kian Moradi")
        for (n in listOf("Reza Tavakoli", "Nima Jafari", "Omid Rahimi")) rule.onNodeWithText(n).assertExists()
        rule.waitUntil(10_000) { (1..4).all { cached("http://skywatch.example/img/member-$it.webp") } }

        scrollTo("code.example/project")
        rule.onNodeWithText("code.example/project", substring = true).performClick()
        // Returns the most recently started intent, which here is the link tap.
        val i = shadowOf(rule.activity).nextStartedActivity
        assertEquals("android.intent.action.VIEW" to "https://code.example/project", i.action to i.dataString)
        assertEquals(ir.quarano.app.ui.Data.GITHUB_URL, i.dataString)
    }
}
