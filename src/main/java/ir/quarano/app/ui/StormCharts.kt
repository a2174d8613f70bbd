/*
 * Draws three space-weather cards, for X-ray flux, Kp index and proton flux, each with a
 * current-level badge and a Canvas chart of the last 72 entries of its series. StormCharts takes
 * each series out of Charts by key, turns a log-form proton series back into pfu, and passes each
 * list with its StormSpec to StormCard. StormCard takes the newest non-null value, turns it into a
 * letter-plus-digit badge through level and LEVEL_COLORS, and calls drawStorm. drawStorm maps
 * values to pixels on the spec's linear or log scale and paints level bands, threshold lines with
 * labels, and the data as a line or as bars. The index from level also indexes LEVEL_COLORS, and
 * drawStorm reads seven bounds, so each spec keeps exactly five thresholds.
 */
package ir.quarano.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quarano.app.data.Charts
import ir.quarano.app.data.Fa
import ir.quarano.app.data.L
import ir.quarano.app.data.Status
import ir.quarano.app.data.tr
import kotlin.math.log10
import kotlin.math.pow

/** اگر null باشد، لگاریتمی بودن سری پروتون از روی وجود مقدار منفی تشخیص داده می‌شود. */
val PROTON_IS_LOG: Boolean? = null

/** رنگ سطح‌های ۰ تا ۵ */
val LEVEL_COLORS = listOf(
    Color(0xFF4FD1B0), Color(0xFFB5E26B), Color(0xFFFFD166),
    Color(0xFFFFB23F), Color(0xFFFF7A45), Color(0xFFFF3B4F),
)

/**
 * Declared with get(), so the spec and its tr texts are rebuilt on every read. It uses a log scale
 * from 1e-8 to 4e-3, and the left ticks mark class boundaries one decade apart.
 */
private val XRAY get() = StormSpec(
    "xray", "R", tr("طوفان رادیویی (Radio Blackout)", "Radio Blackout"),
    tr("شار اشعه ایکس خورشید · ۳ روز گذشته", "Solar X-ray flux · last 3 days"), true,
    1e-8, 4e-3, listOf(1e-5, 5e-5, 1e-4, 1e-3, 2e-3),
    listOf(1e-8 to "A", 1e-7 to "B", 1e-6 to "C", 1e-5 to "M", 1e-4 to "X"),
    valueText = { x -> Status.xrayClass(x) ?: "—" },
)

/**
 * Linear 0 to 9 scale. The last threshold equals max, so the level-5 band has zero height and
 * drawStorm skips it.
 */
private val KP get() = StormSpec(
    "kp", "G", tr("طوفان ژئومغناطیسی (Geomagnetic)", "Geomagnetic Storm"),
    tr("شاخص Kp · ۳ روز گذشته", "Kp index · last 3 days"), false,
    0.0, 9.0, listOf(5.0, 6.0, 7.0, 8.0, 9.0),
    (0..9).map { it.toDouble() to Fa.digits(it.toString()) }, true,
    { "Kp ${Fa.num(it, 0)}" },
)

/**
 * valueText keeps decimals only below 10 pfu, so small fluxes stay readable while large ones show
 * as whole numbers.
 */
private val PROTON get() = StormSpec(
    "proton", "S", tr("طوفان تابشی (Solar Radiation)", "Solar Radiation Storm"),
    tr("شار پروتون ", "Proton flux ") + Fa.ltr("≥10 MeV") + tr(" · ۳ روز گذشته", " · last 3 days"), true,
    0.1, 300000.0, listOf(10.0, 100.0, 1000.0, 10000.0, 100000.0),
    listOf(0.1 to tr("۰٫۱", "0.1"), 1.0 to tr("۱", "1"), 10.0 to tr("۱۰", "10"),
        100.0 to tr("۱۰²", "10²"), 1000.0 to tr("۱۰³", "10³"),
        10000.0 to tr("۱۰⁴", "10⁴"), 100000.0 to tr("۱۰⁵", "10⁵")),
    valueText = { x -> "${Fa.num(x, if (x < 10) 2 else 0)} pfu" },
)

/**
 * The level is the number of thresholds the value reaches, from 0 to 5. For example, Kp 6.5 passes
 * 5.0 and 6.0 and gives level 2. A value exactly on a threshold counts as reached.
 */
private fun level(spec: StormSpec, v: Double): Int = spec.thresholds.count { v >= it }

@Composable
fun StormCharts(charts: Charts) {
  // سری پروتون اگر لگاریتمی باشد (log₁₀ pfu)، با ۱۰^ به pfu برگردانده می‌شود
  val proton = charts.series["proton"]?.let { s ->
    val isLog = PROTON_IS_LOG ?: s.any { it != null && it < 0 }
    // A single negative sample marks the whole series as log10, because linear pfu is never
    // negative. For example, -1 becomes 0.1 pfu and 2 becomes 100 pfu, while nulls stay null.
    if (isLog) s.map { it?.let { v -> 10.0.pow(v) } } else s
  }
  Column(
    verticalArrangement = Arrangement.spacedBy(14.dp),
  ) {
    // A missing series becomes an empty list, which StormCard shows as the no-data message.
    // Trimming to 72 entries happens after Status.xrayFlux has run.
    StormCard(XRAY, Status.xrayFlux(charts.series["xray"] ?: emptyList()).takeLast(72))
    StormCard(KP, (charts.series["kp"] ?: emptyList()).takeLast(72))
    StormCard(PROTON, (proton ?: emptyList()).takeLast(72))
  }
}

@Composable
private fun StormCard(spec: StormSpec, data: List<Double?>) {
  // Trailing nulls are skipped, and if every entry is null no badge is drawn.
  val last = data.lastOrNull { it != null }
  Card {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Column(Modifier.weight(1f)) {
        Text(spec.title, color = C.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(spec.subtitle, color = C.muted, fontSize = 11.sp)
      }
      if (last != null) {
        val lv = level(spec, last)
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
          Text(
            spec.letter + Fa.digits(lv.toString()),
            color = C.night,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
              .clip(RoundedCornerShape(8.dp))
              .background(LEVEL_COLORS[lv])
              .padding(horizontal = 10.dp, vertical = 2.dp),
          )
          Text(Fa.ltr(spec.valueText(last)), color = C.muted, fontSize = 11.sp)
        }
      }
    }
    Spacer(Modifier.height(8.dp))
    // A line needs two points, so with fewer than two non-null samples a message replaces the
    // chart and the Card content ends early.
    if (data.count { it != null } < 2) {
      Text(tr("داده\u200cای برای نمایش نیست", "No data to display"), color = C.muted, fontSize = 12.sp,
        modifier = Modifier.padding(vertical = 40.dp).fillMaxWidth())
      return@Card
    }
    val tm = rememberTextMeasurer()
    Canvas(Modifier.fillMaxWidth().height(190.dp)) { drawStorm(spec, data, tm) }
    Row(
      modifier = Modifier.fillMaxWidth().padding(horizontal = 28.dp),
    ) {
      val labels = listOf(tr("اکنون", "now"), tr("۱ روز پیش", "1 day ago"),
        tr("۲ روز پیش", "2 days ago"), tr("۳ روز پیش", "3 days ago"))
      // در انگلیسی ترتیب برچسب‌های زمان برعکس می‌شود.
      (if (L.en) labels.reversed() else labels).forEachIndexed { i, s ->
        if (i > 0) Spacer(Modifier.weight(1f))
        Text(s, color = C.muted, fontSize = 10.sp)
      }
    }
  }
}

private fun DrawScope.drawStorm(
  spec: StormSpec,
  data: List<Double?>,
  tm: TextMeasurer,
) {
  val padL = 30.dp.toPx()   // محور سمت چپ (برچسب‌های A/M/X…)
  val padR = 30.dp.toPx()   // برچسب‌های سطح سمت راست
  val padT = 6.dp.toPx()
  val padB = 4.dp.toPx()
  val x0 = padL
  val x1 = size.width - padR
  val y0 = padT
  val y1 = size.height - padB
  // On log specs, values are raised to at least half of min before log10. Zero or negative flux
  // therefore stays finite and lands below lo, where yOf pins it to the bottom.
  val t: (Double) -> Double = { v -> if (spec.log) log10(v.coerceAtLeast(spec.min * 0.5)) else v }
  val lo = t(spec.min)
  val hi = t(spec.max)
  // This is the fraction from lo to hi, clamped to 0..1 and flipped because canvas y grows
  // downward. For example, Kp 4.5 gives 0.5, which is half way up.
  fun yOf(v: Double) = (y1 - ((t(v) - lo) / (hi - lo)).coerceIn(0.0, 1.0) * (y1 - y0)).toFloat()
  // Index 0 lands on x0 and the last index on x1. The floor of 1 keeps a one-element list from
  // dividing by zero.
  fun xOf(i: Int): Float = (x1 - x0) * i / (data.size - 1).coerceAtLeast(1) + x0
  val tickStyle = TextStyle(color = C.muted, fontSize = 10.sp)

  // نوارهای کم‌رنگ هر سطح میان آستانه‌ها
  val bounds = listOf(spec.min) + spec.thresholds + listOf(spec.max)
  // bounds has seven entries, so band lv runs from bounds[lv] to bounds[lv+1]. The bot > top check
  // drops empty bands.
  for (lv in 0..5) {
    val top = yOf(bounds[lv + 1].coerceAtMost(spec.max))
    val bot = yOf(bounds[lv])
    if (bot > top) drawRect(LEVEL_COLORS[lv].copy(alpha = 0.07f), Offset(x0, top), Size(x1 - x0, bot - top))
  }
  // خطوط عمودی مرز روزها (یک‌سوم و دوسوم عرض)
  for (d in 1..2) {
    // The width is split into three equal days counted from the right, matching the four time
    // labels under the chart.
    val xx = x1 - (x1 - x0) * d / 3
    drawLine(C.line, Offset(xx, y0), Offset(xx, y1), strokeWidth = 1f)
  }
  // تیک‌های سمت چپ (برای اشعه ایکس پررنگ)
  for ((v, s) in spec.leftTicks) {
    val yy = yOf(v)
    drawLine(C.line.copy(alpha = 0.6f), Offset(x0, yy), Offset(x1, yy), strokeWidth = 1f)
    val lay = tm.measure(s, tickStyle.copy(
      fontWeight = if (spec.key == "xray") FontWeight.Bold else FontWeight.Normal),
      layoutDirection = LayoutDirection.Ltr)
    // X-ray class letters sit just above their line, so each names the band above it. Other ticks
    // are centred on their line.
    val ty = if (spec.key == "xray") yy - lay.size.height - 1 else yy - lay.size.height / 2f
    // سمت چپ محور، هم‌تراز با خط و محدود به ارتفاع بوم
    drawText(lay, topLeft = Offset(x0 - lay.size.width - 6.dp.toPx(),
      ty.coerceIn(0f, size.height - lay.size.height)))
  }
  // آستانه‌ها (خط‌چین رنگی) + برچسب سطح سمت راست
  val labels = spec.thresholds.mapIndexed { i, _ ->
    tm.measure(spec.letter + Fa.digits((i + 1).toString()),
      tickStyle.copy(color = LEVEL_COLORS[i + 1], fontWeight = FontWeight.Bold),
      layoutDirection = LayoutDirection.Ltr)
  }
  val gap = labels.first().size.height * 0.95f
  // ضدِ هم‌پوشانی: برچسب‌های سمت راست دست‌کم به اندازهٔ gap از هم فاصله داشته باشند؛
  // اگر بالاترین از بالای بوم بیرون بزند، از بالا به پایین دوباره چیده می‌شوند.
  val ly = spec.thresholds.map { yOf(it) }.toMutableList()
  // Thresholds rise up the chart, so each label must sit at least gap above the previous one. For
  // example, if yOf gives 100 and 95 with a gap of 12, the second label moves to 88.
  for (i in 1 until ly.size) if (ly[i] > ly[i - 1] - gap) ly[i] = ly[i - 1] - gap
  val minTop = labels.first().size.height / 2f
  // If the push moved the top label above half a label height from the canvas top, it is pinned
  // there. The lower labels are then pushed back down to keep the gap.
  if (ly.last() < minTop) {
    ly[ly.lastIndex] = minTop
    for (i in ly.lastIndex - 1 downTo 0) if (ly[i] < ly[i + 1] + gap) ly[i] = ly[i + 1] + gap
  }
  // The dashed lines stay at the real threshold heights, and only the labels use the adjusted ly
  // values.
  for ((i, th) in spec.thresholds.withIndex()) {
    val yy = yOf(th)
    drawLine(LEVEL_COLORS[i + 1], Offset(x0, yy), Offset(x1, yy), strokeWidth = 1.6f,
      pathEffect = PathEffect.dashPathEffect(floatArrayOf(7f, 5f)))
    drawText(labels[i], topLeft = Offset(x1 + 5.dp.toPx(), ly[i] - labels[i].size.height / 2f))
  }
  // برچسب سطح ۰ میان آستانهٔ اول و پایین نمودار
  val lay0 = tm.measure(spec.letter + tr("۰", "0"),
    tickStyle.copy(color = LEVEL_COLORS[0], fontWeight = FontWeight.Bold),
    layoutDirection = LayoutDirection.Ltr)
  // The level-0 label is centred between the first threshold line and the bottom of the plot.
  val zeroY = (yOf(spec.thresholds[0]) + y1) / 2f
  drawText(lay0, topLeft = Offset(x1 + 5.dp.toPx(), zeroY - lay0.size.height / 2f))

  // داده
  if (!spec.bars) {
    // خطِ تکی رنگی: هر قطعه بر اساس سطح بیشینهٔ دو سر
    var prev: Pair<Offset, Double>? = null
    // A null resets prev, so gaps break the line instead of being bridged. Each segment takes the
    // higher level of its two ends, so crossing into a storm level is drawn in the storm colour.
    data.forEachIndexed { i, v ->
      if (v == null) { prev = null; return@forEachIndexed }
      val p = Offset(xOf(i), yOf(v))
      prev?.let { (pp, pv) ->
        drawLine(LEVEL_COLORS[level(spec, maxOf(pv, v))], pp, p, strokeWidth = 2.4f)
      }
      prev = p to v
    }
    // The dot marks the newest non-null sample, the same value the badge shows.
    data.indexOfLast { it != null }.takeIf { it >= 0 }?.let { i ->
      val v = data[i]!!
      drawCircle(LEVEL_COLORS[level(spec, v)], 4f, Offset(xOf(i), yOf(v)))
    }
  } else {
    // ستونی: رنگ هر ستون بر اساس سطح خودش
    val bw = (x1 - x0) / data.size
    // Each entry gets an equal slot of width bw starting at x0. The bar fills 90% of the slot and
    // runs from the value down to y1, and null slots stay empty.
    data.forEachIndexed { i, v ->
      if (v == null) return@forEachIndexed
      val top = yOf(v)
      drawRect(LEVEL_COLORS[level(spec, v)], Offset(i * bw + x0, top), Size(bw * 0.9f, y1 - top))
    }
  }
  // قاب
  drawRect(C.line, Offset(x0, y0), Size(x1 - x0, y1 - y0), style = Stroke(width = 1f))
}
