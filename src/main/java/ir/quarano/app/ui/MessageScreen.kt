/*
 * A Compose screen that collects an optional name, an optional contact and a message body, then
 * sends them with the device model and app version through Api.sendMessage and shows the reply
 * below the button. The three text fields are held in rememberSaveable state, so they survive
 * configuration changes. The sending flag and the last result use plain remember, so they start
 * over when the screen is recreated. Pressing send launches a coroutine that marks the request in
 * flight, awaits the call, clears the body only on success and then publishes the result pair. A
 * second card opens an email app with the current body already filled in.
 */
package ir.quarano.app.ui

import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quarano.app.data.Api
import ir.quarano.app.data.tr
import kotlinx.coroutines.launch

@Composable
fun MessageScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var name by rememberSaveable { mutableStateOf("") }
    var contact by rememberSaveable { mutableStateOf("") }
    var body by rememberSaveable { mutableStateOf("") }
    // While sending is true the button is disabled and shows its in-progress label. The result
    // holds the success flag and the message to show, and null hides the status line.
    var sending by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<Pair<Boolean, String>?>(null) }

    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = C.text,
        unfocusedTextColor = C.text,
        focusedBorderColor = C.sun,
        unfocusedBorderColor = C.line,
        focusedLabelColor = C.sun,
        unfocusedLabelColor = C.muted,
        cursorColor = C.sun,
    )

    // App version name, empty when it cannot be read.
    val version = remember {
        // runCatching absorbs any exception from getPackageInfo, and the elvis operator also
        // covers a null versionName. Wrapped in remember, the lookup runs once while this
        // composable stays in composition.
        runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: ""
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Card {
            SectionTitle(
                tr("ارسال پیام", "Send a message"),
                tr(
                    "پیشنهاد، گزارش خطا یا هر پیامی برای تیم QuaraNo",
                    "Suggestions, bug reports or any message for the QuaraNo team",
                ),
            )
            // Input is truncated rather than rejected. For example, pasting 120 characters keeps
            // the first 100. The contact and body fields apply the same rule with limits of 150
            // and 2000.
            OutlinedTextField(
                value = name,
                onValueChange = { name = it.take(100) },
                label = { Text(tr("نام (اختیاری)", "Name (optional)")) },
                singleLine = true,
                colors = fieldColors,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = contact,
                onValueChange = { contact = it.take(150) },
                label = { Text(tr("ایمیل یا تلگرام (اختیاری)", "Email or Telegram (optional)")) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                colors = fieldColors,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            // The counter reads body.length after truncation, so it never shows more than
            // 2000/2000.
            OutlinedTextField(
                value = body,
                onValueChange = { body = it.take(2000) },
                label = { Text(tr("متن پیام", "Message")) },
                minLines = 5,
                colors = fieldColors,
                modifier = Modifier.fillMaxWidth(),
                supportingText = { SwText("${body.length}/2000", C.muted, 11.sp) },
            )
            Spacer(Modifier.height(10.dp))
            // The check runs on the trimmed text, so "  ab " counts as 2 characters and leaves the
            // button disabled. The sending term blocks a second submission until the first one
            // finishes.
            val canSend = body.trim().length >= 3 && !sending
            Button(
                enabled = canSend,
                onClick = {
                    scope.launch {
                        // The old result is cleared first, so a stale success or error line
                        // disappears while the new request runs.
                        sending = true
                        result = null
                        // A connection that fails shows an error line; the text stays for another try.
                        val r = runCatching { Api.sendMessage(name, contact, body, Build.MODEL, version) }
                            .getOrElse { false to tr("ارتباط با سرور برقرار نشد، دوباره تلاش کنید.",
                                "Could not reach the server, please try again.") }
                        // Only the body is cleared after success. The name and contact stay for
                        // the next message, and on failure everything stays for a retry.
                        if (r.first) body = ""
                        result = r
                        sending = false
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = C.sun, contentColor = C.night),
                modifier = Modifier.fillMaxWidth(),
            ) {
                SwText(
                    if (sending) tr("در حال ارسال…", "Sending…") else tr("ارسال پیام", "Send message"),
                    fontWeight = FontWeight.Bold, fontSize = 14.sp,
                )
            }
            // The pair is destructured here, and the success flag alone picks the colour of the
            // status text.
            result?.let { (ok, msg) ->
                Text(
                    msg,
                    modifier = Modifier.padding(top = 8.dp),
                    color = if (ok) C.ok else C.storm,
                    fontSize = 13.sp,
                )
            }
        }
        Spacer(Modifier.height(14.dp))
        Card {
            Text(tr("راه‌های دیگر ارتباط", "Other ways to reach us"), color = C.text, fontWeight = FontWeight.Bold)
            // ACTION_SENDTO with a mailto URI targets email apps only, and the body typed so far
            // becomes the mail text. If no app can handle the intent, startActivity throws, and
            // runCatching drops the error, so the tap does nothing.
            TextButton(onClick = {
                val i = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:contact@feedback.example"))
                    .putExtra(Intent.EXTRA_SUBJECT, tr("پیام از اپ QuaraNo", "Message from the QuaraNo app"))
                    .putExtra(Intent.EXTRA_TEXT, body)
                runCatching { context.startActivity(i) }
            }) { SwText("✉️  contact@feedback.example", C.info) }
        }
    }
}

/**
 * Thin wrapper over Text that supplies default colour and size. A null fontWeight leaves the
 * weight to Text's own default.
 */
@Composable
private fun SwText(text: String, color: Color = C.text, fontSize: TextUnit = 14.sp, fontWeight: FontWeight? = null) =
    Text(text, color = color, fontSize = fontSize, fontWeight = fontWeight)
