/*
 * A shared test harness that runs the app against the local feed stub. Feed serves a temporary
 * copy of the stub's sample folder and points the JVM's http and https proxy settings at it, so
 * the app's requests land there. AppTest orders three rules: Feed first, then a statement that
 * prepares WorkManager, Coil and Prefs and calls prepare(), and finally the compose rule that
 * launches MainActivity. The helpers wrap the Compose test API to wait for text, count nodes,
 * refresh and scroll.
 */
package ir.quarano.app

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import coil.Coil
import coil.ImageLoader
import com.sun.net.httpserver.HttpServer
import ir.quarano.app.data.Prefs
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import stubs.FeedStub

/** A copy of stubs/sample served by the feed stub, which the app reaches as its http proxy. */
class Feed : ExternalResource() {
    /**
     * Set in before(); write, delete and hourly all work relative to it.
     */
    lateinit var dir: File
    private var server: HttpServer? = null
    private var tunnel: ServerSocket? = null

    public override fun before() {
        // Each test gets its own copy, so edits never touch stubs/sample.
        dir = Files.createTempDirectory("feed").toFile()
        File("stubs/sample").copyRecursively(dir)
        // Port 0 lets the OS choose a free port, which is then read back from server.address.
        server = FeedStub.start(dir, 0)
        System.setProperty("http.proxyHost", "127.0.0.1")
        // These are JVM-wide system properties, so every HTTP client that follows them goes to the
        // stub.
        System.setProperty("http.proxyPort", "${server!!.address.port}")
        // https too (the Sun's images), so that nothing leaves the machine
        tunnel = FeedStub.tunnel(server!!, 0)
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", "${tunnel!!.localPort}")
    }

    /**
     * Public so that a test can stop serving partway through (MessageTest does); after() stops
     * again at teardown.
     */
    fun stop() { server?.stop(0); tunnel?.close() }

    public override fun after() {
        stop()
        dir.deleteRecursively()
    }

    /**
     * mkdirs allows nested names, such as the image paths that HomeTest writes.
     */
    fun write(name: String, text: String) = File(dir, name).apply { parentFile?.mkdirs() }.writeText(text)
    fun delete(name: String) = File(dir, name).delete()
    /**
     * The edit receives the whole current text, and whatever it returns replaces the file.
     */
    fun hourly(edit: (String) -> String) = write("hourly.json", edit(File(dir, "hourly.json").readText()))
}

/**
 * A getter, so each access fetches the current test's application.
 */
val ctx: Context get() = ApplicationProvider.getApplicationContext()

/** Titles of the notifications posted so far. */
fun notifications(): List<String> = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
    .map { it.extras.getString(Notification.EXTRA_TITLE).orEmpty() }

/**
 * Grants the permission through Robolectric's shadow, with no dialog.
 */
fun grantNotifications() = shadowOf(ctx as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

/**
 * get() blocks until WorkManager returns the states.
 */
fun uniqueWork(name: String): List<WorkInfo.State> =
    WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(name).get().map { it.state }

/**
 * MainActivity against the feed stub; prepare() runs before the activity starts. Conscrypt off:
 * with it as the first provider, the stub's own TLS handshake fails in this JVM.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w320dp-h800dp-xhdpi")
@ConscryptMode(ConscryptMode.Mode.OFF)
abstract class AppTest {
    val feed = Feed()
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Order matters: the stub and Prefs must be ready before the compose rule starts MainActivity,
     * which reads them at start.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(feed).around(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
                // a new process's image loader: Coil's singleton would outlive this test's application
                Coil.setImageLoader(ImageLoader(ctx))
                // Every test starts in English, with admin locked and both notifications off; a
                // prepare() override can change this.
                Prefs(ctx).apply { lang = "en"; adminUnlocked = false; notifyEnabled = false; stormNotify = false }
                prepare()
                base.evaluate()
            }
        }
    }).around(rule)

    open fun prepare() {}

    /**
     * Matches by substring; waitUntil throws if nothing matches before the timeout.
     */
    fun waitFor(text: String, timeout: Long = 10_000) =
        rule.waitUntil(timeout) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Uses the unmerged tree, so text inside merged parents is counted on its own nodes.
     */
    fun count(text: String, substring: Boolean = true) = rule.onAllNodesWithText(text, substring, useUnmergedTree = true).fetchSemanticsNodes().size

    /** Taps the top bar's refresh and waits until the new data has landed. */
    fun refresh() {
        waitFor("↻ Refresh")
        rule.onNodeWithText("↻ Refresh").performClick()
        // Waiting for idle lets the click's reload begin before the second wait looks for the
        // button label again.
        rule.waitForIdle()
        waitFor("↻ Refresh")
    }

    fun scrollTo(text: String) {
        // Uses the first list that supports scrolling to an index, and scrolls it until a child
        // with the text is composed.
        rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(text, substring = true))
        rule.waitForIdle()
    }
}
