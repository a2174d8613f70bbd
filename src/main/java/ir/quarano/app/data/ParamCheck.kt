package ir.quarano.app.data

import java.time.LocalDateTime

/** وضعیت تازگی هر پارامتر ورودی */
data class ParamCheck(
    val key: String,
    val label: String,
    val value: String,
    val rawTime: String,
    val time: LocalDateTime?,
    val ageMin: Long?,
) {
    /** آیا این پارامتر بیش از ۲ ساعت بروز نشده؟ */
    val stale: Boolean get() = time == null || (ageMin ?: 0L) > AdminConfig.STALE_MINUTES
}
