/*
 * Checks how the update descriptor is read and what the app does with it. UpdaterTest feeds
 * Updater.parse small JSON descriptors and compares versions with isNewer. The UpdateAppTest
 * subclasses each write one descriptor into the feed, then check the update screen, the queued
 * download and the intents its links start. An optional update can be dismissed and a forced one
 * cannot, while one on another host, an older one or none shows nothing.
 */
package ir.quarano.app

import android.app.DownloadManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import ir.quarano.app.data.UpdateInfo
import ir.quarano.app.data.Updater
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class UpdaterTest {
    /**
     * force is a raw JSON fragment with its leading comma, or empty to leave the field out; notes
     * is always n.
     */
    private fun parse(version: String, url: String = "/d/app.apk", force: String = "") =
        Updater.parse("""{"version":"$version","url":"$url"$force,"notes":"n"}""")

    @Test fun aVersionIsDotSeparatedNumbers() {
        // A relative url is resolved against the update host over http, and a missing force reads
        // as true.
        assertEquals(UpdateInfo("2.10.1", "http://updates.example/d/app.apk", true, "n"), parse("2.10.1"))
        // An empty string, a trailing dot, a letter prefix, a non-digit part and an empty middle
        // part each give null.
        for (bad in listOf("", "2.", "v2", "2.x", "1..2")) assertNull(bad, parse(bad))
    }

    @Test fun theUrlMustBeAnApkOnTheUpdateHostAndForceDefaultsToTrue() {
        // an absolute URL on the host is rebuilt on the updater's own scheme
        assertEquals("http://updates.example/x.apk", parse("2", "https://updates.example/x.apk")!!.url)
        for (bad in listOf("http://evil.example/x.apk", "http://u@updates.example/x.apk", "http://updates.example:81/x.apk",
            "/d/../x.apk", "/d/x.zip", "//updates.example/x.apk")) assertNull(bad, parse("2", bad))
        // force false stays false, while the number 1 and an absent field both give true.
        assertEquals(listOf(false, true, true), listOf(",\"force\":false", ",\"force\":1", "").map { parse("2", force = it)!!.force })
        // Parts compare as numbers, not text: 1.10 beats 1.9, an extra part makes 1.0.1 newer than
        // 1.0, and equal versions are not newer.
        assertEquals(listOf(true, false, true), listOf("1.0.1" to "1.0", "1.0" to "1.0", "1.10" to "1.9").map { (s, i) -> Updater.isNewer(s, i) })
    }
}

/** The host's download provider, which DownloadManager.Request asks to make the Downloads folder. */
class DownloadsHost : ContentProvider() {
    override fun onCreate() = true
    override fun call(method: String, arg: String?, extras: Bundle?) = Bundle()
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun getType(u: Uri) = null
    override fun insert(u: Uri, v: ContentValues?) = null
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

abstract class UpdateAppTest(private val descriptor: String) : AppTest() {
    /**
     * The descriptor replaces appversion.json, the file the feed serves for its appversion page.
     */
    override fun prepare() = feed.write("appversion.json", descriptor)
}

class OptionalUpdateTest : UpdateAppTest("""{"version":"1.2","url":"/downloads/quarano-1.2.apk","force":false,"notes":"Faster charts"}""") {
    @Test fun replacesTheAppUntilNotNow() {
        waitFor("A new version of the app is available")
        rule.onNodeWithText("What’s new: Faster charts").assertExists()
        // The home tab label is absent, because the update screen stands in place of the app.
        assertEquals(0, count("خانه"))
        rule.onNodeWithText("Not now, remind me later").performScrollTo().performClick()
        waitFor("● Live")
        assertEquals(0, count("A new version"))
    }

    @Test fun downloadQueuesTheApkAndTheLinksOpen() {
        // Registers DownloadsHost under the downloads authority so the download request can be
        // built.
        Robolectric.setupContentProvider(DownloadsHost::class.java, "downloads")
        waitFor("A new version of the app is available")
        rule.onNodeWithText("Download").performScrollTo().performClick()
        rule.onNodeWithText("Download started").assertExists()
        val dm = shadowOf(ctx.getSystemService(DownloadManager::class.java))
        val req = shadowOf(dm.getRequest(dm.requestCount - 1L))
        assertEquals(listOf("QuaraNo 1.2", "http://updates.example/downloads/quarano-1.2.apk"), listOf(req.title, req.uri.toString()))
        // The file name is the last path segment of the descriptor's url.
        assertEquals(true, req.destination.toString().endsWith("/Download/quarano-1.2.apk"))

        rule.onNodeWithText("Or open the link in browser").performScrollTo().performClick()
        rule.onNodeWithText("Open app uninstall screen").performScrollTo().performClick()
        val a = shadowOf(rule.activity)
        // The later click's intent comes back first, so the uninstall screen leads the list and
        // the browser view follows.
        assertEquals(listOf(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:ir.quarano.app",
            Intent.ACTION_VIEW to "http://updates.example/downloads/quarano-1.2.apk"),
            listOf(a.nextStartedActivity, a.nextStartedActivity).map { it.action to it.dataString })
    }
}

class ForcedUpdateTest : UpdateAppTest("""{"version":"2.0","url":"http://updates.example/quarano.apk"}""") {
    @Test fun hasNoWayPast() {
        waitFor("A new version of the app is available")
        // With force absent, neither the Not now button nor the home tab appears.
        assertEquals(listOf(0, 0), listOf(count("Not now"), count("خانه")))
    }
}

class NoUpdateTest : UpdateAppTest("""{"version":"3.0","url":"http://files.example/quarano.apk","force":true}""") {
    @Test fun anUpdateOnAnotherHostAnOlderOneOrNoneChangesNothing() {
        // Version 3.0 is newer, but its url is on another host, so the live screen shows instead.
        waitFor("● Live")
        assertEquals(0, count("A new version"))
        feed.write("appversion.json", """{"version":"0.9","url":"/q.apk","force":true}""")
        rule.activityRule.scenario.recreate()
        waitFor("● Live")
        assertEquals(0, count("A new version"))
        feed.delete("appversion.json") // a descriptor that can't be had
        rule.activityRule.scenario.recreate()
        waitFor("● Live")
        assertEquals(0, count("A new version"))
    }
}
