/*
 * Builds a card of space-weather charts from a Charts value. ChartsCard keeps the chosen day range
 * (default 3) and filters SERIES to the keys present in the data. It normalizes each series, keeps
 * its last days*24 entries and passes them to SeriesBlock. SeriesBlock shows the latest, min and
 * max values through fmt, and calls LineChart only when at least two non-null points exist.
 * LineChart works out the axis range from the series flags (log, bars, zero), then draws ticks,
 * grid, time labels and reference lines, and finally either bars or a line broken at nulls.
 */
package ir.quarano.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quarano.app.data.Charts
import ir.quarano.app.data.Fa
import ir.quarano.app.data.Status
import ir.quarano.app.data.tr
import java.util.Locale
import kotlin.math.absoluteValue
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Because this is a getter, the list and its tr titles are built anew on every read. The flags
 * pick the chart mode: bars gives a 0-based axis with coloured bars, log gives decade ticks, and
 * zero keeps zero in range and draws a dashed zero line.
 */
val SERIES: List<SeriesMeta>
    get() = listOf(
        SeriesMeta("wind", tr("سرعت باد خورشیدی", "Solar wind speed"), "km/s", C.sun),
        SeriesMeta("kp", tr("شاخص Kp", "Kp index"), "", C.ok, bars = true),
        SeriesMeta("xray", tr("شار اشعه ایکس", "X-ray flux"), "", C.flare, log = true),
        SeriesMeta("sfu", tr("شار رادیویی F10.7", "F10.7 radio flux"), "sfu", C.warn),
        SeriesMeta("bz", tr("میدان Bz", "IMF Bz"), "nT", C.sky, zero = true),
        SeriesMeta("bt", tr("میدان Bt", "IMF Bt"), "nT", Color(0xFF9F8CFF)),
        SeriesMeta("dens", tr("چگالی پلاسما", "Plasma density"), "p/cm³", Color(0xFF6EE7F9)),
        SeriesMeta("temp", tr("دمای باد خورشیدی", "Solar wind temperature"), "K", Color(0xFFFF9EC7)),
        SeriesMeta("dst", tr("شاخص Dst", "Dst index"), "nT", C.storm, zero = true),
        SeriesMeta("proton", tr("شار پروتون", "Proton flux"), "pfu", Color(0xFFFFC2A0), log = true),
        SeriesMeta("elec", tr("شار الکترون", "Electron flux"), "pfu", Color(0xFFB7F07A), log = true),
    )

/**
 * The first value of each pair is the day count that ChartsCard stores in days and compares
 * against when marking the selected chip.
 */
private val RANGES
    get() = listOf(
        1 to tr("۱ روز", "1 day"),
        3 to tr("۳ روز", "3 days"),
        7 to tr("۷ روز", "7 days"),
        30 to tr("۳۰ روز", "30 days"),
    )

@Composable
private fun Chip(label: String, selected: Boolean, color: Color = C.sun, onClick: () -> Unit) {
    // A selected chip is filled and outlined with color and uses bold dark text; an unselected
    // chip uses C.deep with a C.line border.
    Text(
        label,
        color = if (selected) C.night else C.text,
        fontSize = 12.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(if (selected) color else C.deep)
            .border(1.dp, if (selected) color else C.line, RoundedCornerShape(20.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}

/** xray به شار تبدیل می‌شود؛ پروتون اگر مقدار منفی داشته باشد لگاریتمی فرض
 *  شده و به ۱۰^v برگردانده می‌شود. بقیه سری‌ها دست‌نخورده می‌مانند. */
private fun normalized(key: String, s: List<Double?>): List<Double?> = when (key) {
    "xray" -> Status.xrayFlux(s)
    "proton" -> if (s.any { it != null && it < 0.0 }) s.map { it?.let { v -> 10.0.pow(v) } } else s
    else -> s
}

@Composable
fun ChartsCard(charts: Charts) {
    // The range is remembered across recompositions; it restarts at 3 when the card leaves
    // composition.
    var days by remember { mutableIntStateOf(3) }
    // An empty series map keeps every entry of SERIES, and each of those then shows the no-data
    // placeholder; otherwise only keys present in the map are listed.
    val list = SERIES.filter { charts.series.isEmpty() || charts.series.containsKey(it.key) }
    Card {
        SectionTitle(tr("نمودارها", "Charts"), tr("داده‌های ساعتی · بازهٔ نمایش را انتخاب کنید", "Hourly data · choose a time range"))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for ((d, l) in RANGES) Chip(l, d == days) { days = d }
        }
        list.forEach { meta ->
            Spacer(Modifier.height(14.dp))
            Box(Modifier.fillMaxWidth().height(1.dp).background(C.line))
            Spacer(Modifier.height(12.dp))
            // Normalizing before trimming means the proton negative-value test sees the whole
            // series. takeLast keeps, for example, the last 72 entries for 3 days, or the whole
            // list if it is shorter.
            SeriesBlock(meta, normalized(meta.key, charts.series[meta.key] ?: emptyList()).takeLast(days * 24), days)
        }
    }
}

@Composable
private fun SeriesBlock(meta: SeriesMeta, data: List<Double?>, days: Int) {
    // Nulls are dropped for the latest/min/max texts only; LineChart still receives the gaps.
    val vals = data.filterNotNull()
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(10.dp).clip(RoundedCornerShape(3.dp)).background(meta.color))
        Spacer(Modifier.width(8.dp))
        Text(meta.title, color = C.text, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        vals.lastOrNull()?.let {
            val s = fmt(meta, it)
            val u = if (meta.unit.isNotEmpty()) " ${meta.unit}" else ""
            Text(Fa.ltr("$s$u"), color = meta.color, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
    if (vals.isNotEmpty()) {
        val l1 = fmt(meta, vals.min())
        val l2 = fmt(meta, vals.max())
        Text(tr("کمینه $l1 · بیشینه $l2", "min $l1 · max $l2"), color = C.muted, fontSize = 11.sp)
    }
    Spacer(Modifier.height(6.dp))
    // With fewer than two non-null values no chart is drawn. This also keeps LineChart's v.min()
    // from running on an empty list, which would throw.
    if (vals.size < 2) {
        Text(
            tr("داده‌ای برای نمایش نیست", "No data to display"),
            color = C.muted, fontSize = 12.sp, modifier = Modifier.padding(vertical = 30.dp),
        )
    } else {
        LineChart(data, meta, Modifier.fillMaxWidth().height(170.dp), days)
    }
}

/**
 * Order matters here: xray and proton are caught before the generic log branch, so elec is the
 * only log series shown in scientific notation. Linear values pass 1 to Fa.num below magnitude 20
 * and 0 otherwise; for example, -4.37 gets 1 and 412.6 gets 0.
 */
private fun fmt(meta: SeriesMeta, v: Double): String {
    return when {
        meta.key == "xray" -> Status.xrayClass(v) ?: "—"
        meta.key == "kp" -> Fa.num(v, 0)
        meta.key == "proton" -> Fa.num(v, if (v < 10) 2 else 0)
        meta.log -> "%.1e".format(Locale.US, v)
        else -> if (v.absoluteValue < 20) Fa.num(v, 1) else Fa.num(v, 0)
    }
}

/** برچسب توان ده با ارقام بالانویس، مثل ۱۰⁻⁸. */
private val SUP = mapOf('-' to '⁻', '0' to '⁰', '1' to '¹', '2' to '²', '3' to '³', '4' to '⁴', '5' to '⁵',
    '6' to '⁶', '7' to '⁷', '8' to '⁸', '9' to '⁹')
/**
 * Each character of the exponent is swapped for its superscript, so -8 becomes "10⁻⁸".
 */
private fun pow10Label(e: Int) = "10" + "$e".map { SUP[it] ?: it }.joinToString("")

/** گام تیک محور روی مضرب‌های ۱/۲/۵/۱۰ × ۱۰ⁿ، برای حدود چهار بازه. */
private fun niceStep(range: Double): Double {
    // Worked example: a range of 37 gives raw 9.25, mag 1 and f 9.25, so the step is 10. A range
    // of 0.6 gives raw 0.15, mag 0.1 and f 1.5, so the step is 0.2. The range must be positive for
    // log10.
    val raw = range / 4.0
    val mag = 10.0.pow(floor(log10(raw)))
    val f = raw / mag
    return when { f <= 1 -> 1.0; f <= 2 -> 2.0; f <= 5 -> 5.0; else -> 10.0 } * mag
}

/** عدد روی محور: از ده هزار به بالا با پسوند k. */
private fun axisNum(v: Double, step: Double): String = when {
    // The value is divided by 1000 before formatting and "k" is appended; for steps below 1,
    // labels pass 1 to Fa.num so neighbouring ticks stay distinct.
    v.absoluteValue >= 10_000 -> Fa.num(v / 1000, 0) + "k"
    step < 1 -> Fa.num(v, 1)
    else -> Fa.num(v, 0)
}

/**
 * Samples are spread evenly by index, with index 0 at x0 and the last at x1. A single sample sits
 * at x0, which avoids dividing by zero.
 */
private fun xPos(n: Int, x0: Float, x1: Float, i: Int): Float =
    if (n <= 1) x0 else x0 + (x1 - x0) * i / (n - 1)

/**
 * lo maps to the bottom (y1) and hi to the top (y0); with lo 0 and hi 10, a value of 5 lands
 * halfway. hi must differ from lo.
 */
private fun yAt(y0: Float, y1: Float, lo: Double, hi: Double, tv: Double): Float =
    (y1 - ((tv - lo) / (hi - lo)) * (y1 - y0)).toFloat()

/** مختصات عمودی یک مقدار خام پس از تبدیل t به مقیاس محور. */
private fun yValue(t: (Double) -> Double, y0: Float, y1: Float, lo: Double, hi: Double, value: Double) =
    yAt(y0, y1, lo, hi, t(value))

private fun unlog(v: Double) = 10.0.pow(v)

/** نمودار میله‌ای، لگاریتمی یا خطی یک سری روی بازهٔ days روز. */
@Composable
fun LineChart(data: List<Double?>, meta: SeriesMeta, modifier: Modifier, days: Int) {
    val tm = rememberTextMeasurer()
    Canvas(modifier = modifier) {
        val style = TextStyle(color = C.muted, fontSize = 9.sp)
        // The plot area leaves 42dp on the left for tick labels and 18dp at the bottom for time
        // labels.
        val x0 = 42.dp.toPx()
        val x1 = size.width - 6.dp.toPx()
        val y0 = 6.dp.toPx()
        val y1 = size.height - 18.dp.toPx()

        // در سری‌های لگاریتمی مقادیر غیرمثبت به ۱۰⁻¹² محدود می‌شوند.
        val t: (Double) -> Double =
            { v -> if (meta.log) log10(v.coerceAtLeast(1e-12)) else v }
        // All range work happens in transformed space, which is log10 for log series.
        val v = data.filterNotNull().map(t)
        var lo = v.min(); var hi = v.max()
        // Bars start at 0, and the top is at least 5 even when all values are low.
        if (meta.bars) { lo = 0.0; hi = max(hi, 5.0) }
        if (meta.zero) { lo = min(lo, 0.0); hi = max(hi, 0.0) }
        // A flat series, such as all values at 400, is widened to 399..401 so yAt never divides by
        // zero.
        if (hi - lo < 1e-9) { hi += 1.0; lo -= 1.0 }
        if (meta.log) {
            // Log ranges snap outward to whole decades: -7.3..-5.6 becomes -8..-5, and a span
            // below one decade is widened to one.
            lo = floor(lo); hi = ceil(hi)
            if (hi - lo < 1) hi = lo + 1
        } else if (!meta.bars) { val p = (hi - lo) * 0.08; hi += p; lo -= p }

        val n = data.size
        val ticks = ArrayList<Pair<Double, String>>()
        if (meta.log) {
            // There is one tick per integer exponent between the snapped bounds.
            for (e in lo.toInt()..hi.toInt()) {
                ticks += (e.toDouble() to when {
                    // کلاس‌های شراره برای دهه‌های ۱۰⁻⁸ تا ۱۰⁻⁴
                    meta.key == "xray" -> when (e) {
                        -8 -> "A"; -7 -> "B"; -6 -> "C"; -5 -> "M"; -4 -> "X"
                        else -> pow10Label(e)
                    }
                    else -> pow10Label(e)
                })
            }
        } else {
            // Bar ticks use the whole-number step (hi-lo)/5, but never less than 1; Kp 0..9 gives
            // 1.8, so the step is 1. Ticks start at the first multiple of step at or above lo, and
            // the 1e-9 slack keeps a top tick lost to rounding.
            val step = if (meta.bars) max(1, ((hi - lo) / 5).toInt()).toDouble() else niceStep(hi - lo)
            var tv = ceil(lo / step) * step
            while (tv <= hi + 1e-9) { ticks += tv to axisNum(tv, step); tv += step }
        }
        for ((tv, label) in ticks) {
            val yy = yAt(y0, y1, lo, hi, tv)
            drawLine(C.line, Offset(x0, yy), Offset(x1, yy), 1f)
            val lay = tm.measure(label, style, layoutDirection = LayoutDirection.Ltr)
            // حرف کلاس xray میان خط دهه و دههٔ بالاتر نوشته می‌شود.
            val ly = if (meta.key == "xray" && tv < hi)
                (yy + yAt(y0, y1, lo, hi, tv + 1)) / 2f else yy
            // The label is right-aligned 5dp left of the axis, and its top is kept between 0 and
            // y1 minus half its height.
            drawText(lay, topLeft = Offset(x0 - lay.size.width - 5.dp.toPx(), (ly - lay.size.height / 2f).coerceIn(0f, y1 - lay.size.height / 2f)))
        }
        drawLine(C.muted.copy(alpha = 0.5f), Offset(x0, y0), Offset(x0, y1), 1f)
        drawLine(C.muted.copy(alpha = 0.5f), Offset(x0, y1), Offset(x1, y1), 1f)

        val hours = days * 24
        // Tick spacing is 0,6,…,24 hours for one day, daily for 3 or 7 days, and every 120 hours
        // (5 days) for 30 days.
        val stepH = when { days <= 1 -> 6; days <= 7 -> 24; else -> 120 }
        for (hAgo in 0..hours step stepH) {
            // Hours ago are measured leftward from x1, so "now" sits at the right edge.
            val xx = x1 - (x1 - x0) * hAgo / hours
            // Only inner grid lines are drawn, because both ends coincide with the axes or the
            // plot edge.
            if (hAgo in 1 until hours) drawLine(C.line, Offset(xx, y0), Offset(xx, y1), 1f)
            val label = when {
                hAgo == 0 -> tr("اکنون", "now")
                days <= 1 -> "${Fa.digits("$hAgo")}${tr(" ساعت", " h")}"
                else -> "${Fa.digits("${hAgo / 24}")}${tr(" روز", " d")}"
            }
            val lay = tm.measure(label, style)
            // Labels are centred on their tick but clamped so they neither start far left of the
            // axis nor run past the canvas.
            val lx = (xx - lay.size.width / 2f).coerceIn(x0 - 4.dp.toPx(), size.width - lay.size.width)
            drawText(lay, topLeft = Offset(lx, y1 + 3.dp.toPx()))
        }

        if (meta.zero) {
            val yz = yAt(y0, y1, lo, hi, 0.0)
            drawLine(C.muted, Offset(x0, yz), Offset(x1, yz), 1.5f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f)))
        }
        if (meta.key == "xray") {
            // خط‌چین آستانهٔ کلاس M (۱۰⁻⁵)
            val yM = yValue(t, y0, y1, lo, hi, 1e-5)
            if (yM in y0..y1)
                drawLine(C.storm, Offset(x0, yM), Offset(x1, yM), 1.5f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f)))
        }
        if (meta.bars) {
            // Each bar takes 80% of its per-sample slot and is never narrower than 1px.
            val bw = max(1f, (x1 - x0) / n * 0.8f)
            data.forEachIndexed { i, d ->
                if (d != null) {
                    // Bars are coloured from the raw value: 5 and above gives C.storm, 4 and above
                    // C.warn, and the rest C.ok.
                    val col = when { d >= 5 -> C.storm; d >= 4 -> C.warn; else -> C.ok }
                    val top = yValue(t, y0, y1, lo, hi, d)
                    drawRect(col, Offset(xPos(n, x0, x1, i) - bw / 2, top), Size(bw, y1 - top))
                }
            }
            // The bars replace the line path and end dot.
            return@Canvas
        }

        // pen tracks whether the path is mid-segment; a null lifts it, and the next value starts a
        // new subpath with moveTo, leaving a gap.
        val path = Path(); var pen = false
        data.forEachIndexed { i, d ->
            if (d == null) pen = false
            else {
                val xx = xPos(n, x0, x1, i); val yy = yValue(t, y0, y1, lo, hi, d)
                if (!pen) { path.moveTo(xx, yy); pen = true } else path.lineTo(xx, yy)
            }
        }
        drawPath(path, meta.color, style = Stroke(width = 2.2f))
        // نقطه‌ای روی آخرین مقدار موجود
        val lastIdx = data.indexOfLast { it != null }
        if (lastIdx >= 0) {
            val xx = xPos(n, x0, x1, lastIdx); val yy = yValue(t, y0, y1, lo, hi, data[lastIdx]!!)
            drawCircle(meta.color, 4.5f, Offset(xx, yy))
        }
    }
}
