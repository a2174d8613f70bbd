package ir.quarano.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.startup.InitializationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubs.FeedStub

/**
 * The start command: serves the data folder with the feed stub, starts MainActivity under
 * Robolectric (androidx.startup's provider first, as a device starts it), then after each step
 * saves a screenshot to target/screens/ and prints the texts on screen.
 *   mvn -q test-compile exec:exec@run-app -Dapp.steps="Settings,English"
 * Steps: TEXT taps it (the node whose whole text it is, else one that contains it), long:TEXT
 * long-presses it, type:LABEL=TEXT types into that field, scroll:TEXT scrolls the screen to it.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h800dp-xhdpi")
@ConscryptMode(ConscryptMode.Mode.OFF) // Conscrypt fails the stub's TLS handshake
class RunApp {
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule val chain: RuleChain = RuleChain.outerRule(startup()).around(rule)

    private fun snap(i: Int, label: String) {
        // Robolectric's main looper clock only moves when asked: let the fetches land and the
        // delay()ed coroutines run.
        repeat(6) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); Thread.sleep(200) }
        rule.waitForIdle()
        val f = save(capture(rule.activity), "%02d-%s".format(i, label.replace(Regex("[^A-Za-z0-9]+"), "_")))
        println("---- step $i: $label -> $f")
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().forEach { n -> println(n.config[SemanticsProperties.Text].joinToString(" ")) }
    }

    /** The node whose whole text is text when there is one, else the one that contains it. */
    private fun node(text: String) =
        rule.onNodeWithText(text, substring = rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty())

    @Test fun run() {
        snap(0, "start")
        val steps = System.getProperty("app.steps", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
        steps.forEachIndexed { i, step ->
            val arg = step.substringAfter(':')
            when (step.substringBefore(':', "")) {
                "long" -> node(arg).performTouchInput { longClick() }
                "type" -> rule.onNode(hasSetTextAction() and hasText(arg.substringBefore('='), substring = true))
                    .performTextInput(arg.substringAfter('='))
                "scroll" -> rule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(arg, substring = true))
                else -> node(step).performClick()
            }
            snap(i + 1, step)
        }
    }

    companion object {
        /** Starts androidx.startup's InitializationProvider (WorkManager) before the activity. */
        fun startup() = TestRule { base, _ ->
            object : Statement() {
                override fun evaluate() {
                    Robolectric.setupContentProvider(InitializationProvider::class.java, "ir.quarano.app.androidx-startup")
                    base.evaluate()
                }
            }
        }

        /**
         * The activity's window and the dialogs shown on it, centred and dimmed behind, drawn into a
         * bitmap (Compose's captureToImage hangs under Robolectric).
         */
        fun capture(activity: Activity): Bitmap {
            val root = activity.window.decorView
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            root.draw(canvas)
            for (d in ShadowDialog.getShownDialogs().filter { it.isShowing }) {
                val v = d.window?.decorView ?: continue
                canvas.drawColor(Color.argb(128, 0, 0, 0))
                canvas.save()
                canvas.translate((root.width - v.width) / 2f, (root.height - v.height) / 2f)
                v.draw(canvas)
                canvas.restore()
            }
            return bmp
        }

        fun save(bmp: Bitmap, name: String): File {
            val dir = File(System.getProperty("screenshot.dir") ?: "target/screens").apply { mkdirs() }
            return File(dir, "$name.png").also { f -> f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        }

        @JvmStatic fun main(args: Array<String>) {
            if (args.isNotEmpty()) System.setProperty("app.steps", args.joinToString(","))
            val stub = FeedStub.start(File(System.getProperty("stub.dir", "stubs/sample")), System.getProperty("http.proxyPort", "8765").toInt())
            val tunnel = FeedStub.tunnel(stub, System.getProperty("https.proxyPort", "8766").toInt())
            val result = try { JUnitCore.runClasses(RunApp::class.java) } finally { stub.stop(0); tunnel.close() }
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
