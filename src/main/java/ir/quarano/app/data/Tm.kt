/*
 * Parses loosely formatted date-time strings, converts UTC wall times to Tehran time, and formats
 * times and minute spans with Fa-converted digits.
 */
package ir.quarano.app.data

import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import kotlin.math.abs

/** زمان: تجزیه، منطقهٔ تهران، قالب‌بندی نمایش */
object Tm {
    val TEHRAN: ZoneId = ZoneId.of("Asia/Tehran")
    /**
     * Accepts - or / in the date, T or spaces before the hour, and optional minutes and seconds.
     */
    private val rx = Regex("(\\d{4})[-/](\\d{1,2})[-/](\\d{1,2})[T ]+(\\d{1,2})(?:[-:](\\d{2}))?(?:[-:](\\d{2}))?")

    fun parse(s: String?): LocalDateTime? {
        s ?: return null
        val m = rx.find(s) ?: return null
        val (y, mo, d, h, mi, se) = m.destructured
        return runCatching {
            // Unmatched optional groups are empty and default to 0; out-of-range fields such as
            // month 13 make the result null.
            LocalDateTime.of(y.toInt(), mo.toInt(), d.toInt(), h.toInt(), mi.ifEmpty { "0" }.toInt(), se.ifEmpty { "0" }.toInt())
        }.getOrNull()
    }

    fun now(): LocalDateTime = LocalDateTime.now(TEHRAN)

    fun utcToTehran(t: LocalDateTime): LocalDateTime =
        t.atZone(ZoneOffset.UTC).withZoneSameInstant(TEHRAN).toLocalDateTime()

    fun minutes(from: LocalDateTime, to: LocalDateTime): Long = Duration.between(from, to).toMinutes()

    /** نمایش تاریخ و ساعت */
    fun show(t: LocalDateTime?): String =
        t?.let { Fa.ltr(Fa.digits("%04d/%02d/%02d %02d:%02d:%02d".format(it.year, it.monthValue, it.dayOfMonth, it.hour, it.minute, it.second))) }
            ?: "—"

    /** نمایش یک بازهٔ دقیقه‌ای به صورت دقیقه، ساعت یا روز */
    fun span(min: Long?): String = when {
        min == null -> "—"
        abs(min) < 60 -> "${Fa.digits(min.toString())} دقیقه"
        // 135 gives 2 hours and 15 minutes; for -135 the sign stays only on the hours.
        abs(min) < 1440 -> "${Fa.digits((min / 60).toString())} ساعت و ${Fa.digits(abs(min % 60).toString())} دقیقه"
        else -> "${Fa.digits((min / 1440).toString())} روز و ${Fa.digits((abs(min % 1440) / 60).toString())} ساعت"
    }
}
