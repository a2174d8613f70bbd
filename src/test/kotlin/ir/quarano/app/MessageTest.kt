/*
 * Tests for the Message tab's form and the About tab's links. Sending posts a form to the stub,
 * which appends one encoded line per message to messages.txt in the feed folder. The mail and link
 * taps are checked through the intents the activity starts.
 */
package ir.quarano.app

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MessageTest : AppTest() {
    /**
     * Each field is found by the label text it shows.
     */
    private fun type(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    @Test fun aMessageReachesTheServerAndItsAnswerShows() {
        rule.onNodeWithText("پیام").performClick()
        type("Name (optional)", "Ali")
        type("Email or Telegram (optional)", "ali@mail.example")
        type("Message", "Aurora seen tonight")
        rule.onNodeWithText("Send message").performClick()
        waitFor("message received")
        // Form encoding turns "@" into %40 and spaces into +, and the app adds the device and
        // version fields.
        assertEquals(listOf("name=Ali&contact=ali%40mail.example&body=Aurora+seen+tonight&device=robolectric&version=1.0"),
            File(feed.dir, "messages.txt").readLines())
        // A successful send empties the body field.
        assertEquals(0, count("Aurora seen tonight")) // cleared after a good send
    }

    @Test fun aShortBodyCantBeSentAndAStoppedServerGivesAnErrorLine() {
        rule.onNodeWithText("پیام").performClick()
        type("Message", " ab ")
        // With only " ab " typed, the button stays disabled.
        rule.onNodeWithText("Send message").assertIsNotEnabled()
        type("Message", "c")
        // Stopping the stub makes the send fail to connect.
        feed.stop()
        rule.onNodeWithText("Send message").assertIsEnabled().performClick()
        waitFor("Could not reach the server")
        // After a failure the typed body stays for another try.
        assertEquals(1, count(" ab c")) // kept for another try
    }

    @Test fun otherWaysStartsAMailWithTheText() {
        rule.onNodeWithText("پیام").performClick()
        type("Message", "hello")
        // Tapping the address starts a mail intent, with the typed body as the text.
        rule.onNodeWithText("contact@feedback.example", substring = true).performClick()
        val i = shadowOf(rule.activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_SENDTO, "mailto:contact@feedback.example", "Message from the QuaraNo app", "hello"),
            listOf(i.action, i.dataString, i.getStringExtra(Intent.EXTRA_SUBJECT), i.getStringExtra(Intent.EXTRA_TEXT)))
    }

    @Test fun aboutShowsItsSectionsAndOpensItsLinks() {
        rule.onNodeWithText("درباره").performClick()
        rule.onNodeWithText("داده‌های برنامه").assertExists()
        scrollTo("QuaraNoApp")
        rule.onNodeWithText("QuaraNoApp").performClick()
        rule.onNodeWithText("developer@mail.example").performClick()
        // newest first
        val started = listOf(shadowOf(rule.activity).nextStartedActivity, shadowOf(rule.activity).nextStartedActivity)
        assertEquals(listOf(Intent.ACTION_VIEW to "mailto:developer@mail.example", Intent.ACTION_VIEW to "https://code.example/project"),
            started.map { it.action to it.dataString })
    }
}
