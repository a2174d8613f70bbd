/*
 * Draws one settings card with a title, a description, a notification switch and an optional
 * warning line below them. Every value it reads or writes comes in through the constructor: the
 * context, the permission launcher, the prefs, the switch colors and three mutable states. The
 * switch shows `on`, and the warning appears only while `denied` is true. Toggling the switch
 * either asks for the notification permission or hands the new value, with the prefs, context and
 * states, to `enableNotifications`.
 */
package ir.quarano.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import ir.quarano.app.data.Prefs
import ir.quarano.app.data.StormLevels
import ir.quarano.app.data.tr

/**
 * The notification on/off card in Settings. Owns nothing itself: the prefs, the
 * Context, the permission launcher and every piece of state are passed in.
 */
class NotificationSettingItem(
    private val ctx: Context,
    private val perm: ManagedActivityResultLauncher<String, Boolean>,
    private val prefs: Prefs,
    private val switchColors: SwitchColors,
    private val on: MutableState<Boolean>,
    private val now: MutableState<StormLevels?>,
    private val denied: MutableState<Boolean>,
) {
    /**
     * As an `operator fun invoke`, an instance can be called like a composable function inside a
     * lazy list item.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        with(item) {
            Card {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // `weight(1f)` gives the text column all width the spacer and switch leave
                    // free, which pushes the switch to the row's end.
                    Column(Modifier.weight(1f)) {
                        Text(
                            tr("اعلان طوفان‌های هواشناسی فضایی", "Space weather storm notifications"),
                            color = C.text, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                        )
                        Text(
                            tr("وقتی هر یک از مقیاس‌های R، G یا S از صفر بیشتر شود خبرتان می‌کنیم.", "We notify you when any of the R, G or S scales rises above zero."),
                            color = C.muted, fontSize = 12.sp,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }
                    Spacer(Modifier.width(10.dp))
                    // The lambda is rebuilt only when `ctx`, `perm` or `prefs` change; `on` and
                    // `now` are read through the same instance each time it runs.
                    val onChange = remember(ctx, perm, prefs) {
                        { v: Boolean ->
                            // On Android 13+ turning on first asks for the notification permission
                            if (v && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                                != PackageManager.PERMISSION_GRANTED
                            ) {
                                // This branch writes no state, so the switch stays off for now.
                                // For example, on API 33 with no grant, tapping it opens the
                                // system dialog and `on` stays false.
                                perm.launch(Manifest.permission.POST_NOTIFICATIONS)
                            } else {
                                // This covers turning off on any API level, and turning on below
                                // API 33 or when the permission is already granted.
                                enableNotifications(prefs, ctx, on, now, v)
                            }
                        }
                    }
                    // `checked` is bound to `on.value`, so the switch moves only when that state
                    // is written.
                    Switch(checked = on.value, onCheckedChange = onChange, colors = switchColors)
                }
                // The warning is driven only by the external `denied` state and shows beneath the
                // row while it is true.
                if (denied.value) {
                    Text(
                        tr("اجازهٔ اعلان داده نشد. از تنظیمات گوشی ← برنامه‌ها ← QuaraNo ← اعلان‌ها آن را روشن کنید.", "Notification permission was denied. Enable it in phone Settings → Apps → QuaraNo → Notifications."),
                        color = C.storm, fontSize = 12.sp,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            }
        }
    }
}
