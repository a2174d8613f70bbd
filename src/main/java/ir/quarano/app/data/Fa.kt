package ir.quarano.app.data

import java.util.Locale

/** قالب‌بندی عدد، رقم و زمان برای متن فارسی (و انگلیسی). */
object Fa {
    /** Whole values show no decimals unless asked, e.g. 412.0 → "412" and 4.33 → "4.3". */
    fun num(v: Double, decimals: Int = if (v % 1.0 == 0.0) 0 else 1): String =
        digits("%.${decimals}f".format(Locale.US, v))

    /** ASCII digits → Persian digits, only while Persian is the language. */
    fun digits(s: String): String = if (L.en) s else s.map { if (it in '0'..'9') '۰' + (it - '0') else it }.joinToString("")

    /** Keeps a left-to-right run intact inside right-to-left text (Unicode isolate). */
    fun ltr(s: String): String = "\u2066$s\u2069"

    fun updated(datetime: String): String = Tm.parse(datetime)?.let { Tm.show(it) } ?: datetime

    /** How long ago a date was, or null when the date cannot be read. */
    fun ago(date: String): String? {
        val t = Tm.parse(date) ?: return null
        val m = Tm.minutes(t, Tm.now()).coerceAtLeast(0)
        return when {
            m < 60 -> tr("${digits("$m")} دقیقه پیش", "$m min ago")
            m < 1440 -> tr("${digits("${m / 60}")} ساعت پیش", "${m / 60} h ago")
            else -> tr("${digits("${m / 1440}")} روز پیش", "${m / 1440} d ago")
        }
    }

    fun dateHour(y: Int, mo: Int, d: Int, h: Int): String = ltr(digits("%04d/%02d/%02d %02d:00".format(y, mo, d, h)))
}
