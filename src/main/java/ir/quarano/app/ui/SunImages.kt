/*
 * Shows a card of the latest solar images at several wavelengths, with a horizontally scrolling
 * row of chips to pick one. Each list entry supplies a key, label, accent colour, description and
 * image URL. The selected entry drives the large image, its label overlay, the description row and
 * which chip is highlighted. A ten-minute time bucket, advanced by a coroutine aligned to
 * wall-clock boundaries, is appended to the image URL so the image request changes every ten
 * minutes.
 */
package ir.quarano.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import ir.quarano.app.data.tr
import kotlinx.coroutines.delay

/**
 * Shared prefix for every image URL; each entry appends its own suffix and file extension.
 */
private const val SDO = "https://sdo.gsfc.nasa.gov/assets/img/latest/latest_1024_"

/**
 * Declared as a getter, so each read builds a new list and calls tr again for every label and
 * description. Order matters: the first entry is the default selection and the chips appear in
 * this order.
 */
private val WAVES: List<Wave>
    get() = listOf(
        Wave("SPOT1", tr("لکه‌ها ۱", "Spots 1"), Color(0xFFFFB23F), tr("تصویر مرئی · لکه‌های خورشیدی", "Visible light · sunspots"), "${SDO}HMIIF.jpg"),
        Wave("SPOT2", tr("لکه‌ها ۲", "Spots 2"), Color(0xFFFF9C3A), tr("تصویر مرئی · لکه‌های خورشیدی (نمای دوم)", "Visible light · sunspots (second view)"), "${SDO}HMIIC.jpg"),
        Wave("0094", "94 Å", Color(0xFF2E7D5B), tr("رنگ سبز · گازهای بسیار داغ شراره‌ها", "Green · very hot flare plasma"), "${SDO}0094.jpg"),
        Wave("0131", "131 Å", Color(0xFF2FA0B8), tr("رنگ فیروزه‌ای · شراره‌ها و پلاسمای داغ", "Teal · flares and hot plasma"), "${SDO}0131.jpg"),
        Wave("0171", "171 Å", Color(0xFFE6B23A), tr("رنگ زرد · حلقه‌های مغناطیسی تاج خورشید", "Gold · magnetic loops in the corona"), "${SDO}0171.jpg"),
        Wave("0193", "193 Å", Color(0xFFC98A3C), tr("رنگ کهربایی · تاج و چاله‌های تاجی", "Amber · corona and coronal holes"), "${SDO}0193.jpg"),
        Wave("0211", "211 Å", Color(0xFFA55AC2), tr("رنگ بنفش · نواحی فعال مغناطیسی", "Purple · magnetically active regions"), "${SDO}0211.jpg"),
        Wave("0304", "304 Å", Color(0xFFE0522D), tr("رنگ قرمز · کروموسفر و زبانه‌ها", "Red · chromosphere and prominences"), "${SDO}0304.jpg"),
        Wave("1600", "1600 Å", Color(0xFF7AA7E8), tr("رنگ آبی · بالای فتوسفر", "Blue · upper photosphere"), "${SDO}1600.jpg"),
        Wave("1700", "1700 Å", Color(0xFFD9C7A0), tr("رنگ کرم · فتوسفر", "Cream · photosphere"), "${SDO}1700.jpg")
    )

@Composable
fun SunImages() {
    // Holds the selected entry across recompositions and is initialised once from the first list
    // item.
    var sel by remember { mutableStateOf(WAVES.first()) }
    // هر ۱۰ دقیقه یک‌بار تصویر تازه
    val stamp by produceState(System.currentTimeMillis() / (600 * 1000)) {
        // Sleeps until the next ten-minute boundary rather than a flat 600 s, so updates line up
        // with wall-clock windows. For example, if the clock is 150,000 ms into a window, the
        // delay is 450,000 ms and the bucket then rises by one. The loop stops when produceState
        // cancels its coroutine as the composable leaves composition.
        while (true) { delay(600_000 - System.currentTimeMillis() % 600_000); value = System.currentTimeMillis() / (600 * 1000) }
    }

    Card {
        SectionTitle(
            tr("تصاویر زندهٔ خورشید", "Live images of the Sun"),
            tr("طول‌موج‌های مختلف، لایه‌های متفاوتی از جو خورشید را نشان می‌دهند.",
                "Different wavelengths reveal different layers of the solar atmosphere.")
        )

        // A square black frame, so the Fit-scaled image is shown on black and the loading and
        // error states fill the same area.
        Box(
            modifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(14.dp))
                .background(Color.Black),
            contentAlignment = Alignment.Center
        ) {
            // Adding the bucket as a query parameter gives a new model string each window, so the
            // loader requests the image again instead of reusing the last result; changing the
            // selection also changes the model.
            SubcomposeAsyncImage(
                model = sel.url + "?t=" + stamp,
                contentDescription = tr("تصویر خورشید ", "The Sun at ") + sel.label,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
                loading = {
                    Box(Modifier.fillMaxSize(), Alignment.Center) {
                        // The spinner takes the selected entry's accent colour, so it matches the
                        // chosen wavelength while loading.
                        CircularProgressIndicator(color = sel.color, strokeWidth = 3.dp)
                    }
                },
                error = {
                    Box(Modifier.fillMaxSize(), Alignment.Center) {
                        Text(tr("اتصال برقرار نشد", "Could not connect"), color = C.muted, fontSize = 12.sp)
                    }
                }
            )
            // Declared after the image, so the label is drawn on top of it, pinned bottom-left
            // over a translucent backing.
            Text(
                sel.label, color = C.text, fontSize = 11.sp,
                modifier = Modifier.align(Alignment.BottomStart).padding(8.dp)
                    .clip(RoundedCornerShape(8.dp)).background(C.night.copy(alpha = 0.75f))
                    .padding(horizontal = 8.dp, vertical = 2.dp)
            )
        }

        // توضیح طول‌موج انتخاب‌شده
        Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(10.dp).clip(CircleShape).background(sel.color))
            Spacer(Modifier.width(8.dp))
            Text(sel.desc, color = C.text, fontSize = 13.sp)
        }

        // انتخاب طول‌موج
        Row(
            modifier = Modifier.padding(top = 10.dp).horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Every entry becomes a chip; clicking one sets sel, which recomposes the image,
            // overlay, description and highlighting together.
            for (w in WAVES) {
                // Compares keys rather than the objects themselves, because WAVES builds new
                // instances on each read and sel keeps the instance it was given.
                val on = w.key == sel.key
                Row(
                    modifier = Modifier.clip(RoundedCornerShape(20.dp))
                        .background(if (on) w.color else C.deep)
                        .border(1.dp, if (on) w.color else C.line, RoundedCornerShape(20.dp))
                        .clickable { sel = w }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A selected chip is already filled with the entry colour, so the leading
                    // colour dot appears only on unselected chips.
                    if (!on) {
                        Box(Modifier.size(8.dp).clip(CircleShape).background(w.color))
                        Spacer(Modifier.width(6.dp))
                    }
                    // The selected chip's text switches to a different colour and bold weight to
                    // stand out against the coloured fill.
                    Text(
                        w.label, color = if (on) C.night else C.text,
                        fontSize = 12.sp, fontWeight = if (on) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
        }
        // Source line shown under the chip row, in muted small text.
        Text(
            tr("منبع: NASA SDO", "Source: NASA SDO"),
            color = C.muted, fontSize = 11.sp, modifier = Modifier.padding(top = 8.dp)
        )
    }
}
