/*
 * Posts high-importance notifications on two channels: server-monitor alerts, whose tap opens
 * MainActivity with the admin flag set, and storm alerts with caller-chosen ids and localised
 * channel texts. Both go through show, which creates the channel if it is absent and returns
 * silently when notification permission is missing on Android 13+. It then builds a tap intent and
 * posts the notification.
 */
package ir.quarano.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import ir.quarano.app.data.tr

object Notifier {
    private const val CHANNEL = "monitor"
    const val STORM_CHANNEL = "storms"
    /**
     * Monitor alerts always use id 1001, so each new one replaces the previous one.
     */
    fun post(ctx: Context, title: String, text: String) =
        show(ctx, CHANNEL, "پایش سرور", "هشدار بروز نشدن داده‌های سایت", 1001, title, text, true)

    fun postStorm(ctx: Context, id: Int, title: String, text: String) =
        show(ctx, STORM_CHANNEL, tr("طوفان‌های هواشناسی فضایی", "Space weather storms"),
            tr("اعلان طوفان رادیویی، ژئومغناطیسی و تابشی", "Radio blackout, geomagnetic and radiation storm notifications"),
            id, title, text, false)

    private fun show(ctx: Context, channel: String, channelName: String, channelDesc: String,
                     id: Int, title: String, text: String, openAdmin: Boolean) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // ساخت کانال در صورت نبود، با اهمیت بالا.
        if (nm.getNotificationChannel(channel) == null) {
            // Name, description and importance are applied here only when the channel is first
            // created.
            nm.createNotificationChannel(
                NotificationChannel(channel, channelName, NotificationManager.IMPORTANCE_HIGH)
                    .apply { description = channelDesc },
            )
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return

        // Using id as the request code keeps a separate PendingIntent for each notification id,
        // and FLAG_UPDATE_CURRENT refreshes the open_admin extra of one that already exists.
        val open = PendingIntent.getActivity(
            ctx, id,
            Intent(ctx, MainActivity::class.java)
                .putExtra("open_admin", openAdmin)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val n = NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(R.drawable.ic_stat_monitor)
            .setContentTitle(title)
            .setContentText(text.lineSequence().first())
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(ctx).notify(id, n)
    }
}
