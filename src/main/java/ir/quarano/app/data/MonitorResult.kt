package ir.quarano.app.data

import java.time.LocalDateTime
import kotlin.math.abs

/**
 * Problems are rebuilt on every read of problems, and healthy does a full rebuild each time it is
 * called.
 */
data class MonitorResult(
    val checkedAt: LocalDateTime,
    val serverTime: LocalDateTime?,          // زمان سرور
    val lastData: LocalDateTime?,            // آخرین داده‌ی موجود در API
    val lastDataSource: String,              // از کدام endpoint خوانده شد
    val dataAgeMin: Long?,                   // سن آخرین داده (دقیقه)
    val clockSkewMin: Long?,                 // اختلاف ساعت سرور و گوشی (دقیقه)
    val monitorFields: List<Pair<String, String>>,  // فیلدهای مانیتورینگ
    val endpoints: List<EndpointCheck>,
    val params: List<ParamCheck> = emptyList(),     // وضعیت تازگی هر پارامتر ورودی
) {
    /** مشکلاتی که باید به کاربر گزارش شوند */
    val problems: List<Problem>
        get() {
            val p = mutableListOf<Problem>()
            // خطای اتصال؛ پاسخ 404 از monitoring نادیده گرفته می‌شود
            endpoints.filter { !it.ok && !(it.name == "monitoring" && it.error?.contains("404") == true) }
                .forEach { p.add(Problem("down:${it.name}", "${it.name} پاسخ نمی‌دهد: ${it.error}")) }
            // بروز نبودن پارامترها — هر کدام جداگانه
            if (params.isNotEmpty()) {
                val staleParams = params.filter { it.stale }
                // Reached only when params is non-empty. The summary uses the smallest known age,
                // the freshest reading. Parameters without ageMin are skipped, so span is null
                // when none has an age.
                if (staleParams.size == params.size) {
                    // همه کهنه‌اند → یک هشدار خلاصه
                    val span = params.mapNotNull { it.ageMin }.minOrNull()
                    p.add(Problem("stale:all",
                        "هیچ‌کدام از پارامترها بروز نشده‌اند؛ آخرین ثبت ${Tm.span(span)} پیش"))
                } else {
                    // فقط برخی کهنه‌اند → هر پارامتر جداگانه
                    staleParams.forEach { pc ->
                        val msg = if (pc.time == null)
                            "${pc.label}: زمان ثبت خوانده نشد (${pc.rawTime})"
                        else
                            "${pc.label} از ${Tm.span(pc.ageMin)} پیش بروز نشده"
                        // Each problem key includes the parameter key, so every stale parameter
                        // gets its own problem key.
                        p.add(Problem("stale:${pc.key}", msg))
                    }
                }
            } else if (dataAgeMin != null && dataAgeMin > AdminConfig.STALE_MINUTES) {
                // پارامتر نداریم: آستانه ۲ ساعت
                p.add(Problem("stale", "داده‌ها بروز نشده‌اند؛ آخرین ثبت ${Tm.span(dataAgeMin)} پیش"))
            }
            // تاریخ داده خوانده نشد؛ فقط وقتی hourly پاسخ داده گزارش می‌شود
            if (lastData == null && endpoints.any { it.name == "hourly" && it.ok })
                p.add(Problem("nodate", "تاریخ آخرین داده خوانده نشد"))
            // abs applies the 60-minute limit whichever clock is ahead, while the message keeps
            // the sign.
            if (clockSkewMin != null && abs(clockSkewMin) > AdminConfig.CLOCK_SKEW_MINUTES)
                p.add(Problem("clock", "اختلاف ساعت سرور و گوشی ${Tm.span(clockSkewMin)}"))
            return p
        }

    val healthy: Boolean get() = problems.isEmpty()

    /** "severe" when an endpoint is down or every parameter is stale, else "warn". */
    val level: String
        get() = if (problems.any { it.code.startsWith("down:") || it.code == "stale:all" }) "severe" else "warn"

    /** Clock-skew and unreadable-date notes, shown beside the monitoring fields. */
    val warnings: List<String>
        get() = problems.filter { it.code == "clock" || it.code == "nodate" }.map { it.message }
}
