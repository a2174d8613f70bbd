/*
 * Shows an hour-by-hour image animation of the last 40 hours in a card, with a slider, step
 * buttons and play/pause. The frame URLs and times are built once from the current Tehran hour,
 * and every frame is queued into Coil's shared loader so stepping does not wait on the network.
 * One index state drives the image, the label and the slider. An effect keyed on the playing flag
 * loops that index over the newest frames, and any manual step turns playing off, which cancels
 * the loop.
 */
package ir.quarano.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.Coil
import coil.compose.AsyncImage
import coil.request.ImageRequest
import ir.quarano.app.data.Fa
import ir.quarano.app.data.tr
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.coroutines.delay

private const val FRAMES = 40
/**
 * Autoplay covers indices 19 to 39, shown as 20/40 to 40/40.
 */
private const val AUTO_FROM = FRAMES - 20
private const val AUTO_TO = FRAMES
private const val DELAY = 450L
/**
 * The last frame is held this many milliseconds, against DELAY for every other frame.
 */
private const val END_PAUSE = 1500L

private fun buildFrames(): List<Frame> {
    val end = ZonedDateTime.now(ZoneId.of("Asia/Tehran")).truncatedTo(ChronoUnit.HOURS)
    // Two-digit year, month, day and hour, eight digits in all.
    val fmt = DateTimeFormatter.ofPattern("yyMMddHH", Locale.US)
    return (FRAMES - 1 downTo 0).map { k ->
        val t = end.minusHours(k.toLong())
        Frame(
            url = "http://images.example/dailyimage/imf/" + t.format(fmt) + ".jpg",
            time = t,
        )
    }
}

@Composable
fun EnlilPlayer() {
    val ctx = LocalContext.current
    // Remembered, so the hour is fixed when the player enters composition and does not roll
    // forward while it stays shown.
    val frames = remember { buildFrames() }
    var index by remember { mutableIntStateOf(AUTO_FROM - 1) }
    var playing by remember { mutableStateOf(true) }

    // پیش‌بارگذاری همه فریم‌ها برای نمایش بی‌وقفه
    LaunchedEffect(Unit) {
        // These requests fill Coil's cache, which the display request and its placeholder key
        // later read.
        frames.forEach { f ->
            Coil.imageLoader(ctx).enqueue(ImageRequest.Builder(ctx).data(f.url).build())
        }
    }

    // چرخش فریم‌ها از AUTO_FROM تا AUTO_TO و بازگشت به ابتدا
    LaunchedEffect(playing) {
        // The effect restarts whenever playing changes. Pausing cancels the coroutine at its
        // delay, and resuming starts a fresh loop from the current index.
        if (!playing) return@LaunchedEffect
        delay(if (index == AUTO_TO - 1) END_PAUSE else DELAY)
        while (true) {
            // Inside 19..38 the index steps up; at 39 or anywhere outside the range it jumps to
            // 19, so resuming from index 5 next shows 20/40.
            index = if (index >= AUTO_FROM - 1 && index < AUTO_TO - 1) index + 1 else AUTO_FROM - 1
            if (!playing) break
            delay(if (index == AUTO_TO - 1) END_PAUSE else DELAY)
        }
    }

    Card {
        SectionTitle(
            tr("مدل ENLIL — باد خورشیدی", "WSA-Enlil model — solar wind"),
            tr(
                "پیش‌بینی انتشار باد خورشیدی و CME در منظومه داخلی",
                "Forecast of the solar wind and CMEs in the inner solar system",
            ),
        )
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(1.25f)
                .clip(RoundedCornerShape(12.dp))
                .background(C.night),
        ) {
            // The previous frame's key keeps the old image visible while the new one loads; at
            // index 0 the clamp makes it the frame's own URL.
            AsyncImage(
                model = ImageRequest.Builder(ctx)
                    .data(frames[index].url)
                    .placeholderMemoryCacheKey(frames[(index - 1).coerceAtLeast(0)].url)
                    .build(),
                contentDescription = "Enlil",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            Text(
                text = Fa.dateHour(
                    frames[index].time.year,
                    frames[index].time.monthValue,
                    frames[index].time.dayOfMonth,
                    frames[index].time.hour,
                ) + "  ·  " + Fa.digits("${index + 1}/$FRAMES"),
                fontSize = 11.sp,
                color = C.text,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(6.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(C.night.copy(alpha = 0.75f))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
            )
        }
        // steps counts the stops between the two ends, so 38 gives 40 positions, 0..39, and toInt
        // truncates. Dragging pauses playback.
        Slider(
            value = index.toFloat(),
            onValueChange = { playing = false; index = it.toInt() },
            valueRange = 0f..(FRAMES - 1).toFloat(),
            steps = FRAMES - 2,
            colors = SliderDefaults.colors(
                thumbColor = C.sun,
                activeTrackColor = C.sun,
                activeTickColor = C.sun.copy(alpha = 0f),
                inactiveTrackColor = C.line,
                inactiveTickColor = C.line.copy(alpha = 0f),
            ),
        )
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The step buttons clamp to 0..39 and stop playback so the loop cannot move off the
            // chosen frame.
            TextButton(onClick = { playing = false; index = (index - 1).coerceAtLeast(0) }) { Text("◀") }
            TextButton(onClick = { playing = !playing }) {
                // Shows the action a tap will take, not the current state.
                Text(if (playing) tr("مکث", "Pause") else tr("پخش", "Play"))
            }
            TextButton(onClick = { playing = false; index = (index + 1).coerceAtMost(FRAMES - 1) }) { Text("▶") }
        }
    }
}
