/*
 * Shows a full-screen update prompt that walks the user through replacing the app by hand:
 * download the new APK, uninstall the current app, then install the downloaded file. UpdateScreen
 * checks the UpdateInfo url through Updater.safeUrl for both the DownloadManager request and the
 * browser link, and shows installedVersion next to the new version. Each numbered card is drawn by
 * Step. The download button's label follows a remembered flag set from download's result, and the
 * dismiss button appears only when the caller passes onLater.
 */
package ir.quarano.app.ui

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quarano.app.data.Fa
import ir.quarano.app.data.UpdateInfo
import ir.quarano.app.data.Updater
import ir.quarano.app.data.tr

/**
 * Reads this package's versionName. If the lookup throws or versionName is null, the result is
 * "0", so the version line always has a string to show.
 */
fun installedVersion(ctx: Context): String =
    runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }
        .getOrNull() ?: "0"

/** Queues the APK download with the system DownloadManager. Returns true if queued. */
private fun download(ctx: Context, info: UpdateInfo): Boolean {
    // If safeUrl returns null, nothing is queued and false comes back, so the button label stays
    // "Download".
    val url = Updater.safeUrl(info.url) ?: return false
    // runCatching turns any exception from building the request or enqueuing it into false, for
    // example when the public Downloads directory cannot be created.
    return runCatching {
        // The file is saved as "quarano-<version>.apk", so version "2.1" gives quarano-2.1.apk.
        // Step 3 tells the user to open this exact name, so the two must stay in sync.
        val req = DownloadManager.Request(Uri.parse(url))
            .setTitle("QuaraNo ${info.version}")
            .setDescription(tr("بروزرسانی برنامه", "App update"))
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS, "quarano-${info.version}.apk")
        // The download id from enqueue is discarded. Success only means that nothing threw along
        // the way, including a null service.
        ctx.getSystemService(DownloadManager::class.java).enqueue(req)
    }.isSuccess
}

/**
 * Builds one scrolling column with a header, a version line, an instruction, optional release
 * notes, three Step cards and an optional dismiss button. Buttons call download or start system
 * activities, and any failure from starting an activity is ignored.
 */
@Composable
fun UpdateScreen(info: UpdateInfo, onLater: (() -> Unit)?) {
    val ctx = LocalContext.current
    // When safeUrl rejects the url, orEmpty gives a non-null string, so the shown link and the
    // browser intent still compile against String.
    val link = Updater.safeUrl(info.url).orEmpty()
    // remember keeps the flag across recompositions but not across configuration changes. The flag
    // takes each tap's result, so a later failed tap sets it back to false.
    val started = remember { mutableStateOf(false) }
    // Arrangement.Center centers the content when it fits the screen. verticalScroll lets it
    // scroll when the notes make it taller than the screen.
    Column(
        Modifier.fillMaxSize().background(C.night).verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Box(Modifier.size(64.dp).clip(CircleShape).background(C.sun))
        Spacer(Modifier.height(16.dp))
        Text(
            tr("نسخهٔ جدید برنامه منتشر شده است",
                "A new version of the app is available"),
            color = C.text, fontSize = 19.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(6.dp))
        // installedVersion queries the package manager again each time this text recomposes.
        Text(
            tr(
                "نسخهٔ نصب‌شده: ", "Installed: "
            ) + Fa.ltr(installedVersion(ctx)) +
                tr("   ·   نسخهٔ جدید: ", "   ·   New: ") + Fa.ltr(info.version),
            color = C.muted, fontSize = 13.sp, textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(14.dp))
        Text(
            tr(
                "لطفاً برنامهٔ فعلی را حذف کنید و نسخهٔ جدید را از لینک زیر " +
                    "دانلود و نصب کنید.",
                "Please uninstall the current app, then download and install the " +
                    "new version from the link below.",
            ),
            color = C.text, fontSize = 14.sp, textAlign = TextAlign.Center,
            lineHeight = 24.sp
        )
        // The notes panel is shown only when notes contain non-whitespace characters.
        if (info.notes.isNotBlank()) {
            Spacer(Modifier.height(12.dp))
            Text(
                tr("تغییرات: ", "What’s new: ") + info.notes,
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(C.panel).padding(12.dp),
                color = C.muted, fontSize = 13.sp, lineHeight = 22.sp
            )
        }

        // Download straight to Downloads, or open the link in the browser.
        Step(
            tr("۱", "1"),
            tr("دانلود نسخهٔ جدید", "Download the new version")
        ) {
            Button(
                { started.value = download(ctx, info) },
                Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = C.sun, contentColor = C.night)
            ) {
                Text(
                    if (started.value) tr("دانلود شروع شد", "Download started")
                    else tr("دانلود", "Download"),
                    fontWeight = FontWeight.Bold
                )
            }
            TextButton(onClick = {
                runCatching {
                    // Any exception from startActivity is caught and dropped, for example when no
                    // app can handle the link, so the tap simply does nothing.
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                }
            }) { Text(tr("یا باز کردن لینک در مرورگر", "Or open the link in browser"), color = C.sun) }
            // SelectionContainer makes the raw link selectable, so the user can copy it if both
            // buttons fail.
            SelectionContainer { Text(link, color = C.muted, fontSize = 11.sp, lineHeight = 18.sp) }
        }

        Step(
            tr("۲", "2"),
            tr("حذف برنامهٔ فعلی", "Uninstall the current app")
        ) {
            Text(
                tr(
                    "بعد از پایان دانلود، این دکمه را بزنید و در صفحهٔ باز شده " +
                        "«حذف» (Uninstall) را انتخاب کنید.",
                    "When the download has finished, tap this button and choose " +
                        "“Uninstall” on the screen that opens.",
                ),
                color = C.muted, fontSize = 12.sp, lineHeight = 20.sp
            )
            OutlinedButton({
                runCatching {
                    // The "package:" URI opens this app's own details page in Settings, where the
                    // user can uninstall it. FLAG_ACTIVITY_NEW_TASK lets the start succeed even if
                    // ctx is not an Activity.
                    ctx.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + ctx.packageName),
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }, Modifier.fillMaxWidth().padding(top = 6.dp)) {
                Text(tr("باز کردن صفحهٔ حذف برنامه", "Open app uninstall screen"),
                    color = C.sun)
            }
        }

        Step(
            tr("۳", "3"),
            tr("نصب نسخهٔ جدید", "Install the new version")
        ) {
            // This file name repeats the pattern used in download, so a change to one must be made
            // in the other.
            Text(
                tr(
                    "فایل quarano-${info.version}.apk را از اعلان دانلود یا " +
                        "پوشهٔ Download گوشی باز کنید و «نصب» را بزنید.",
                    "Open quarano-${info.version}.apk from the download " +
                        "notification or your phone’s Download folder and tap " +
                        "“Install”.",
                ),
                color = C.muted, fontSize = 12.sp, lineHeight = 20.sp
            )
        }
        // When onLater is null, the screen offers no way to dismiss it.
        if (onLater != null) {
            TextButton(onClick = onLater, Modifier.padding(top = 8.dp)) {
                Text(tr("فعلاً نه، بعداً", "Not now, remind me later"), color = C.muted)
            }
        }
    }
}

/**
 * Draws a rounded panel with a circled number badge and a bold title, then runs the caller's
 * content in the same ColumnScope, under the header. The top padding comes before clip and
 * background, so it spaces cards apart outside the panel. The inner padding comes after, so it
 * pads the content inside.
 */
@Composable
private fun Step(num: String, title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(top = 14.dp).clip(RoundedCornerShape(14.dp))
            .background(C.panel).padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Padding added after background sits inside the 24dp circle and nudges the digit down
            // for visual centering.
            Text(
                num,
                Modifier.size(24.dp).clip(CircleShape).background(C.sun).padding(top = 2.dp),
                color = C.night, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.width(8.dp))
            Text(title, color = C.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(8.dp))
        content()
    }
}
