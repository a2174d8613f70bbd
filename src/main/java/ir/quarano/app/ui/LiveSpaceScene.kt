/*
 * Shows three stacked space-weather cards built from an hourly record. When a field in that record
 * is null, the value comes from the chart series instead. The two tier functions turn the X-ray
 * class and the Kp value into a tier from 0 to 3. AnimatedArtwork uses the tier to pick one of
 * three drawables, crossfades when the tier changes, and keeps the image gently pulsing in scale
 * and alpha. Tier 0 means no data: the card still shows the first image, but its detail text is
 * greyed.
 */
package ir.quarano.app.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quarano.app.R
import ir.quarano.app.data.Charts
import ir.quarano.app.data.Fa
import ir.quarano.app.data.Hourly
import ir.quarano.app.data.Status
import ir.quarano.app.data.tr

/**
 * The tier comes from the first letter of the X-ray class, in either case. For example, "M5.2"
 * gives 2 and "c1" gives 1. A null class or any other letter gives 0.
 */
private fun sunTier(h: Hourly?, charts: Charts): Int =
    when (Status.xrayClassOf(h, charts)?.firstOrNull()?.uppercaseChar()) {
        'X' -> 3
        'M' -> 2
        'A', 'B', 'C' -> 1
        else -> 0
    }

/**
 * Kp comes from the hourly record first and from charts.last("kp") only when that is null. For
 * example, Kp 4.7 gives 2, 6.0 gives 3 and 3.9 gives 1. The result is 0 only when neither source
 * has a Kp.
 */
private fun earthTier(h: Hourly?, charts: Charts): Int {
    val kp = h?.kp ?: charts.last("kp")
    return when {
        kp == null -> 0
        kp >= 6 -> 3
        kp >= 4 -> 2
        else -> 1
    }
}

@Composable
private fun AnimatedArtwork(kind: String, tier: Int, title: String, detail: String) {
    // Any kind other than "sun" or "earth" uses the aurora set. Each array holds three images,
    // picked by tier minus one.
    val images = when (kind) {
        "sun" -> intArrayOf(R.drawable.space_sun_1, R.drawable.space_sun_2, R.drawable.space_sun_3)
        "earth" -> intArrayOf(R.drawable.space_earth_1, R.drawable.space_earth_2, R.drawable.space_earth_3)
        else -> intArrayOf(R.drawable.space_aurora_1, R.drawable.space_aurora_2, R.drawable.space_aurora_3)
    }
    // A single infinite transition drives both animations. Because both use RepeatMode.Reverse,
    // each value runs back and forth instead of jumping back at the end of a cycle.
    val transition = rememberInfiniteTransition(label = "space-artwork")
    val breathScale by transition.animateFloat(
        initialValue = 1f,
        targetValue = 1.055f,
        animationSpec = infiniteRepeatable(tween(4500, easing = LinearEasing), RepeatMode.Reverse),
        label = "breathing",
    )
    val glowAlpha by transition.animateFloat(
        initialValue = 0.92f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(2900), RepeatMode.Reverse),
        label = "glow",
    )

    Column(
        Modifier
            .fillMaxWidth()
            .background(C.night, RoundedCornerShape(18.dp))
            .border(1.dp, C.line, RoundedCornerShape(18.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Tier 0 is shown as tier 1, and coerceIn keeps the value within 1..3, so images[safeTier
        // - 1] always indexes 0..2. A change of tier fades between images over 1.1 s.
        Crossfade(
            targetState = (tier.takeIf { it != 0 } ?: 1).coerceIn(1, 3),
            animationSpec = tween(1100),
            label = "solar-tier",
        ) { safeTier ->
            Image(
                painter = painterResource(images[safeTier - 1]),
                contentDescription = title,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (kind == "sun") 205.dp else 155.dp)
                    .graphicsLayer {
                        // The animated values are read inside the layer block, so each frame
                        // updates only the layer's scale and alpha.
                        scaleX = breathScale
                        scaleY = breathScale
                        alpha = glowAlpha
                    },
                contentScale = ContentScale.Crop,
            )
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(title, color = C.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // This uses the raw tier, not the crossfade value. A tier of 0 is therefore muted here
            // even though the image shows tier 1.
            Text(detail, color = if (tier == 0) C.muted else C.sun, fontSize = 12.sp)
        }
    }
}

@Composable
fun SolarArtwork(h: Hourly?, charts: Charts) {
    // The tier and the detail text both come from Status.xrayClassOf, so the image and the label
    // follow the same class. A missing class is shown as a dash.
    val tier = sunTier(h, charts)
    AnimatedArtwork(
        kind = "sun",
        tier = tier,
        title = tr("☀ فعالیت خورشیدی", "☀ Solar activity"),
        detail = "X-ray: ${Status.xrayClassOf(h, charts) ?: "—"}",
    )
}

@Composable
fun EarthArtwork(h: Hourly?, charts: Charts) {
    val tier = earthTier(h, charts)
    // This repeats earthTier's fallback so the Kp shown is the same one that set the tier. A
    // missing Kp is shown as a dash.
    val kp = h?.kp ?: charts.last("kp")
    AnimatedArtwork(
        kind = "earth",
        tier = tier,
        title = tr("🌍 میدان مغناطیسی زمین", "🌍 Earth's magnetic field"),
        detail = "Kp: ${kp?.let { Fa.num(it, 1) } ?: "—"}",
    )
}

/** Global aurora mood only. This is not a local aurora visibility forecast. */
@Composable
fun AuroraArtwork(h: Hourly?, charts: Charts) {
    // The aurora card reuses the Kp tier. Tier 1 (Kp below 4) takes the else branch, which is
    // "Weak activity".
    val tier = earthTier(h, charts)
    AnimatedArtwork(
        kind = "aurora",
        tier = tier,
        title = tr("✦ شفق قطبی", "✦ Aurora"),
        detail = when (tier) {
            0 -> "—"
            2 -> tr("فعالیت متوسط", "Moderate activity")
            3 -> tr("فعالیت شدید", "Strong activity")
            else -> tr("فعالیت ضعیف", "Weak activity")
        },
    )
    // The disclaimer is emitted after the card, so in the parent Column it becomes its own item
    // below the aurora card, 12.dp apart.
    Text(
        tr("نمایش هنری وابسته به Kp؛ پیش‌بینی موقعیت شفق نیست.", "Kp-based illustration, not a local aurora forecast."),
        color = C.muted,
        fontSize = 11.sp,
    )
}

@Composable
fun LiveSpaceScene(h: Hourly?, charts: Charts) {
    // The cards always appear in the order sun, earth, aurora. When h is null, every card depends
    // on charts alone.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SolarArtwork(h, charts)
        EarthArtwork(h, charts)
        AuroraArtwork(h, charts)
    }
}
