/*
 * Draws a three-panel "current conditions" card for the Sun, the solar wind and Earth from one
 * SceneStatus. Scenes creates a single infinite transition and passes its two animated values,
 * phase and pulse, into every panel's draw lambda, so all panels animate in step. SceneBox frames
 * each panel with a level badge and a note, then runs that lambda on a Canvas. Each DrawScope
 * function switches to brighter colours, extra shapes or faster motion when its level is ACTIVE.
 */
package ir.quarano.app.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quarano.app.data.L
import ir.quarano.app.data.Level
import ir.quarano.app.data.SceneStatus
import ir.quarano.app.data.tr
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun Scenes(st: SceneStatus) {
    Card { SectionTitle(tr("وضعیت لحظه‌ای", "Current conditions"),
        tr("خورشید · فضای میان‌سیاره‌ای · زمین", "Sun · interplanetary space · Earth"))
        val inf = rememberInfiniteTransition("scene")
        // phase climbs linearly from 0 to 1 over 4000 ms, then jumps back to 0, because the
        // default repeat mode is Restart.
        val phase by inf.animateFloat(0f, 1f, infiniteRepeatable(tween(4000, easing = LinearEasing)), label = "p")
        // Reverse makes pulse swing 0→1→0 smoothly over 3200 ms, so pulse-driven sizes and alphas
        // breathe rather than snap back.
        val pulse by inf.animateFloat(0f, 1f, infiniteRepeatable(tween(1600, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "q")

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            SceneBox(tr("خورشید", "Sun"), st.sun, st.sunNote, Modifier.weight(1f)) {
                drawSun(st.sun == Level.ACTIVE, pulse, phase)
            }
            // A null bzSouth appends nothing. true or false appends a second line, which the
            // two-line note limit in SceneBox still shows.
            SceneBox(tr("باد خورشیدی", "Solar wind"), st.wind,
                st.windNote + (if (st.bzSouth == true) tr("\nBz جنوب‌سو ↓", "\nBz southward ↓")
                              else if (st.bzSouth == false) tr("\nBz شمال‌سو ↑", "\nBz northward ↑") else ""),
                Modifier.weight(1f)) {
                drawWind(st.wind == Level.ACTIVE, st.bzSouth, phase)
            }
            SceneBox(tr("زمین", "Earth"), st.earth, st.earthNote, Modifier.weight(1f)) {
                drawEarth(st.earth == Level.ACTIVE, pulse, phase)
            }
        }
    }
}

@Composable
private fun SceneBox(title: String, level: Level, note: String, modifier: Modifier, draw: DrawScope.() -> Unit) {
    // The when must stay exhaustive over Level. A new Level value needs its own label and colour
    // here.
    val (label, col) = when (level) {
        Level.ACTIVE  -> tr("فعال", "Active") to C.storm
        Level.CALM    -> tr("آرام", "Calm") to C.ok
        Level.UNKNOWN -> tr("نامعلوم", "Unknown") to C.muted
    }
    // clip comes before background so the fill gets rounded corners. The border reuses the same
    // 14.dp shape so it follows that outline.
    Column(modifier.clip(RoundedCornerShape(14.dp)).background(C.night)
        .border(1.dp, if (level == Level.ACTIVE) C.storm.copy(.6f) else C.line, RoundedCornerShape(14.dp))
        .padding(bottom = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Every panel gets a fixed 104.dp height. When L.en is true, scaleX = -1 mirrors the whole
        // drawing horizontally, including the wind direction and the magnetosphere side.
        Canvas(Modifier.fillMaxWidth().height(104.dp)
                   .graphicsLayer { scaleX = if (L.en) -1f else 1f }, onDraw = draw)
        Text(title, color = C.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text(label, color = C.night, fontSize = 11.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 3.dp).clip(RoundedCornerShape(10.dp)).background(col)
                .padding(horizontal = 10.dp, vertical = 1.dp))
        // minLines and maxLines are both 2, so short and long notes give the three panels equal
        // heights.
        Text(note, color = C.muted, fontSize = 10.sp,
            textAlign = TextAlign.Center, maxLines = 2, minLines = 2,
            modifier = Modifier.padding(start = 4.dp, top = 3.dp, end = 4.dp))
    }
}

private fun DrawScope.drawSun(active: Boolean, pulse: Float, phase: Float) {
    // The Sun radius is 26% of the smaller canvas side. For a 300×104 px canvas, r = 27.04.
    val c = center; val r = size.minDimension * 0.26f
    val glow = if (active) C.flare else C.sun
    // The gradient radius equals the circle radius, so the glow fades to transparent exactly at
    // its edge. That edge spans 2r–2.6r when active and 2r–2.2r when calm.
    drawCircle(Brush.radialGradient(
        listOf(glow.copy(alpha = if (active) .55f else .3f), Color.Transparent),
        c, r * (2f + (if (active) .6f else .2f) * pulse)),
        r * (2f + pulse * (if (active) .6f else .2f)), c)
    drawCircle(Brush.radialGradient(listOf(Color(0xFFFFF3C4), C.sun, Color(0xFFE8731A)), c, r), r, c)
    if (active) { // زبانه‌های ملتهب روی لبه
        repeat(3) { i ->
            val base = 2 * Math.PI * phase + i * 2.1
            val a = base.toFloat()
            val path = Path()
            val p1 = Offset(c.x + r * cos(a), c.y + r * sin(a))
            val p2 = Offset(c.x + r * cos(a + .7f), c.y + r * sin(a + .7f))
            // Each flare runs from rim angle a to a+0.7. Its control point is at a+0.35, pushed
            // out to 1.9–2.2 r as pulse grows.
            val mid = Offset(c.x + r * (1.9f + pulse * .3f) * cos(a + .35f), c.y + r * (1.9f + pulse * .3f) * sin(a + .35f))
            path.moveTo(p1.x, p1.y); path.quadraticBezierTo(mid.x, mid.y, p2.x, p2.y)
            drawPath(path, C.flare.copy(alpha = .85f), style = Stroke(3f))
        }
        // The highlight's alpha follows pulse, so it disappears entirely whenever pulse reaches 0.
        drawCircle(Color.White.copy(alpha = pulse * .9f), r * .18f, Offset(c.x + r * .45f, c.y - r * .3f))
    }
}

private fun DrawScope.drawWind(active: Boolean, bzSouth: Boolean?, phase: Float) {
    val w = size.width; val h = size.height; val rows = 7
    val col = if (active) C.flare else C.sun
    val speed = if (active) 3f else 1f
    repeat(rows) { i ->
        val y = (i + 1) * h / (rows + 1)
        repeat(3) { k ->
            val p = ((phase * speed) + k / 3f + i * .137f) % 1f
            // x0 goes from w at p = 0 to −40 at p = 1. Since dashes are at most 30 long, a dash
            // fully leaves the left edge before it wraps.
            val x0 = w - (w + 40f) * p
            val len = if (active) 30f else 16f
            drawLine(col.copy(alpha = .25f + .6f * (1f - p)), Offset(x0, y), Offset(x0 + len, y), 2.5f)
        }
    }
    // بردار Bz: جهت پیکان با علامت واقعی
    if (bzSouth != null) {
        // dir = 1 points the arrow downward (y grows downward) for southward Bz. The tip sits 30
        // px from the centre.
        val cx = w / 2; val cy = h / 2; val dir = if (bzSouth) 1 else -1
        val cBz = if (bzSouth) C.storm else C.ok
        drawLine(cBz, Offset(cx, cy - 22f * dir), Offset(cx, cy + 22f * dir), 4f)
        val ah = Path().apply { moveTo(cx, cy + 30f * dir); lineTo(cx - 10f, cy + 16f * dir)
            lineTo(cx + 10f, cy + 16f * dir); close() }
        drawPath(ah, cBz)
    }
}

private fun DrawScope.drawEarth(active: Boolean, pulse: Float, phase: Float) {
    val c = center; val r = size.minDimension * 0.24f
    // squeeze sets the arc's bounding width. The smaller active value gives a compressed
    // magnetosphere.
    val squeeze = if (active) 1.35f else 1.8f
    // کمان مگنتوسفر در سمت خورشید
    for (k in 1..3) {
        // k = 1..3 gives radii of 1.28, 1.56 and 1.84 r, with alphas 0.28, 0.21 and 0.14. Each arc
        // spans −60° to +60°, the +x side of its oval.
        val rr = r * (1f + k * .28f)
        drawArc(C.sky.copy(alpha = .35f - k * .07f), startAngle = -60f, sweepAngle = 120f, useCenter = false,
            topLeft = Offset(c.x - rr * squeeze * .3f, c.y - rr), size = Size(rr * squeeze, rr * 2f),
            style = Stroke(2f))
    }
    // کره زمین
    drawCircle(Brush.radialGradient(listOf(Color(0xFF6FC3FF), Color(0xFF1F5FBF), Color(0xFF0B2A66)),
        Offset(c.x + r * .3f, c.y - r * .3f), r * 1.6f), r, c)
    // The larger green patch drifts up to 4 px right during each phase cycle and jumps back when
    // phase restarts.
    drawCircle(Color(0xFF3FB27F).copy(.8f), r * .32f, Offset(c.x - r * .25f + 4 * phase, c.y - r * .1f))
    drawCircle(Color(0xFF3FB27F).copy(.7f), r * .2f, Offset(c.x + r * .35f, c.y + r * .35f))
    if (active) {  // شفق‌های قطبی
        // Aurora alpha ranges from 0.45 to 0.9. The 200°–340° arc is the top of an oval above the
        // globe; the 20°–160° arc is the bottom of one below it.
        val a = .45f + .45f * pulse
        drawArc(Color(0xFF4FFFA0).copy(a), 200f, 140f, false,
            Offset(c.x - r * .8f, c.y - r * 1.25f), Size(r * 1.6f, r * .7f), style = Stroke(5f))
        drawArc(Color(0xFFFF5DA8).copy(a * .8f), 20f, 140f, false,
            Offset(c.x - r * .8f, c.y + r * .55f), Size(r * 1.6f, r * .7f), style = Stroke(5f))
    }
}
