/*
 * Builds a static, scrollable about page in Jetpack Compose as a LazyColumn of cards holding
 * paragraphs, title and description pairs, and contact rows. The three private composables at the
 * end fix font sizes, line heights and colours, so AboutScreen only supplies strings and the cards
 * render uniformly. No state is kept. The only side effect is opening a URI when a contact row is
 * tapped, through the local open helper, which captures the Context.
 */
package ir.quarano.app.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** ────────────────────────────  About  ──────────────────────────── */
@Composable
fun AboutScreen() {
    // Read here because a CompositionLocal can only be read during composition. The click lambdas
    // run later, outside composition, so they reach the Context through open's capture instead.
    val ctx: Context = LocalContext.current
    // openUrl's runCatching swallows the exception startActivity throws when no installed app handles the
    // URI, such as a device with no mail client. The result is discarded, so such a tap does
    // nothing instead of crashing the screen.
    fun open(uri: String) = openUrl(ctx, uri)

    // Each item block is one lazily composed entry. PaddingValues(14.dp) insets the whole list,
    // and spacedBy(14.dp) puts 14 dp between consecutive items but not between children inside one
    // item.
    LazyColumn(
        contentPadding = PaddingValues(14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            Card(glass = true) { Body("این برنامه، آب‌وهوای فضایی خورشید و نجوم روزانه را به‌صورت فارسی و ساده نمایش می‌دهد.") }
        }
        item {
            SectionTitle("داده‌های برنامه", "تمام داده‌های این برنامه از منابع رسمی و باز (Open Data) تأمین می‌شوند:")
        }
        item {
            Card(glass = true) {
                // Every Item adds 10 dp of top padding, so the first title in a card also sits 10
                // dp lower than a Body would.
                Item("NASA DONKI API", "رویدادهای لکه‌خورشیدی (FLR)، طوفان‌های خورشیدی (CME)، طوفان GST و شفق‌قطبی")
                Item(
                    "وضعیت دیگر رصد‌خانه‌ها",
                    "داده‌های خورشیدی از رصد‌خانه‌های NOAA و ESA:\n" +
                    "• رشتهٔ پرتو ایکس، شار ذرات پراترژی و باد خورشیدی\n" +
                    "• باد خورشیدی، IMF، B_Bz، شاخص‌های Kp و Ap\n" +
                    "• وضعیت کلی خورشید (فعال/ متوسط / آرام)"
                )
                Item("Space Weather Now", "هشدار توفان‌های خورشیدی (Solar Storm Watch)")
                Item(
                    "Space Weather Live",
                    "سطح ژئومغناطیسی، باد خورشیدی، شار ذرات پرانرژی، شاخص‌های هسته، تصویر خورشیدی و داده‌های HMI"
                )
                Item("SunSideUp", "داده‌های مدیریت فضایی و پیش‌بینی باد خورشید")
                Item(
                    "ISES O'Gram Bot API",
                    "شاخص‌های جهانی فعالیت خورشیدی:\n" +
                    "WSA CME و WSA HSS، فعالیت خورشیدی کم،\n" +
                    "بزرگ‌ترین فلر خورشیدی در ماه گذشته،\n" +
                    "شار پروتون، فعالیت پروتون، سطح ژئومغناطیسی،\n" +
                    "شار الکترون پرانرژی و سطح الکترون مدار زمین"
                )
                Item("NOAA SWPC", "فعالیت و پیش‌بینی شفق‌قطبی")
                Item("ISS APRS Tracker", "مکان لحظه‌ای ایستگاه فضایی بین‌المللی")
                Item("ipinfo.io", "مکان IP کاربر برای تخمین خودکار موقعیت محلی")
            }
        }
        // The heading and the card share one item here, so no 14 dp list gap separates them and
        // they scroll as a unit. The earlier data section instead puts its title and card in
        // separate items.
        item {
            SectionTitle("وضعیت رصد‌خانه‌ها")
            Card(glass = true) { Body("داده‌های این بخش توسط رصد‌خانه‌های فضایی NOAA و ESA جمع‌آوری و تحلیل می‌شوند:") }
        }
        item {
            Card(glass = true) {
                Item("فعالیت خورشید", "𝗙𝗹𝗮𝗿𝗲 تصویر لکه‌های خورشیدی و ابر کورونال (ویدیو)")
                Item("پرتو ایکس", "شدت پرتو ایکس خورشید با محور زمان لگاریتمی")
                Item("پروتون", "شار پروتون پرانرژی با محور زمان لگاریتمی")
                Item("باد خورشید", "سرعت و چگالی باد خورشید همراه با تصویر")
                Item("نقشه ژئومغناطیس", "وضعیت میدان مغناطیسی زمین با نقشهٔ تعاملی")
                Item("داده‌های خورشیدی", "𝗙𝟭𝟬.𝟳 فلاکس، Kp / Ap، IMF و باد خورشید، Bow Shock و مگنتوتیل")
                Item("توفان ژئومغناطیسی", "سطح P1‑P5 و ارزیابی کلی وضعیت فضایی")
            }
        }
        item {
            SectionTitle("جزئیات اضافی")
            Card(glass = true) {
                Item("تفکیک داده", "اکلیپس‌ها، ساعت‌های ترمینادون، محدوده گزارش‌ها")
                Item("حداکثر داده", "کراش‌ها، آژانس‌های فضایی و عکس تاریخ معین")
            }
        }
        item {
            SectionTitle("مشارکت Open Source")
            Card {
                Body(
                    "این برنامه متن‌باز است و می‌توانید با ارسال درخواست ادغام (𝗗𝗿 𝗿𝗲𝗾𝘂𝗲𝘀𝘁)، مشکلاتی که پیدا می‌کنید، و انجام تغییرات:\n" +
                    "داخل اپ‌استور همکاری داشته باشید."
                )
            }
        }
        item {
            Card {
                // Both lambdas are non-null, so Contact makes these rows clickable and draws their
                // values with the onClick colour branch.
                Contact("گیت‌هاب", "QuaraNoApp") { open(Data.GITHUB_URL) }
                Contact("ایمیل توسعه‌دهنده", "developer@mail.example") { open("mailto:developer@mail.example") }
            }
        }
        item {
            Card {
                Contact("ساخت و توسعه", "آرش نمونه") { open("https://code.example/developer") }
                // A bare Text inside the card, so it gets neither Item's 10 dp top padding nor
                // Contact's 7 dp vertical padding.
                Text("جمعه با شما\nموفق باشید.", color = C.sun, fontWeight = FontWeight.Bold, fontSize = 14.sp)
            }
        }
    }
}

/**
 * Fixed 14 sp text with a 25 sp line height. Changing these values restyles every paragraph on the
 * page.
 */
@Composable
private fun Body(t: String) = Text(t, color = C.text, fontSize = 14.sp, lineHeight = 25.sp)

@Composable
private fun Item(title: String, desc: String) {
    // fillMaxWidth lets the title and description span the card, and the top padding spaces
    // consecutive Items 10 dp apart.
    Column(Modifier.fillMaxWidth().padding(top = 10.dp)) {
        Text(title, color = C.sun, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text(desc, color = C.text, fontSize = 13.sp, lineHeight = 23.sp)
    }
}

/**
 * A null onClick yields a non-interactive row whose value uses the plain text colour.
 */
@Composable
private fun Contact(label: String, value: String, onClick: (() -> Unit)?) {
    // clickable is chained before padding, so the touch target and ripple include the 7 dp
    // vertical padding, not just the text bounds.
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier)
            .padding(vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 90 dp label width lines up the values of consecutive rows in one column.
        // Longer labels wrap within that width.
        Text(label, color = C.muted, fontSize = 13.sp, modifier = Modifier.width(90.dp))
        // weight(1f) is a RowScope modifier that gives the value all the width left after the
        // label.
        Text(value, color = if (onClick != null) C.sun else C.text, fontSize = 14.sp, modifier = Modifier.weight(1f))
    }
}
