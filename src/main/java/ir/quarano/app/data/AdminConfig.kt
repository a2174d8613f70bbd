package ir.quarano.app.data

import java.security.MessageDigest

/**
 * تنظیمات مدیریت.
 *
 * PASSWORD_SHA256 فقط «هش» رمز است (خود رمز در APK نمی‌آید).
 */
object AdminConfig {

    /** هش SHA-256 رمز ورود ادمین (نه خود رمز). */
    const val PASSWORD_SHA256 =
        "5ea9c02764d728a003dac4bb74d64c0180e57385ad0fde3cd3184872930bf4c2"

    /** بیشترین سن (دقیقه) برای پذیرش منبع. */
    const val STALE_MINUTES = 120L

    /** بازهٔ هر بار بررسی (دقیقه). */
    const val CHECK_EVERY_MINUTES = 15L

    /** اختلاف ساعت مجاز (دقیقه). */
    const val CLOCK_SKEW_MINUTES = 60L

    /** اگر true، زمان پارامتر UTC در نظر گرفته می‌شود. */
    const val PARAM_TIME_IS_UTC = false

    /** منابعی که پایش می‌شوند، به ترتیب بررسی. */
    val ENDPOINTS = listOf(
        "hourly" to Api.HOURLY,
        "monitoring" to Api.MONITOR,
        "alerts" to Api.ALERTS,
        "charts" to Api.CHARTS,
    )

    /** یک خط برای هر منبع: نام و نشانی، و اگر بررسی شده: ✓/✗ و زمان پاسخ. */
    fun endpointsReport(r: MonitorResult?): String = ENDPOINTS.joinToString("\n") { (name, url) ->
        val e = r?.endpoints?.find { it.name == name }
        "$name: ${Fa.ltr(url)}" + (e?.let { (if (it.ok) "  ✓ " else "  ✗ ") + Fa.ltr(Fa.digits("${it.ms} ms")) } ?: "")
    }

    /** چند پارامتر از کل بروز است. */
    fun paramsSummary(r: MonitorResult): String =
        Fa.digits("${r.params.count { !it.stale }}") + " از " + Fa.digits("${r.params.size}") + " پارامتر بروز است"

    /** بررسی رمز (هش‌کردنِ ورودی و مقایسه با ثابت). */
    fun check(password: String): Boolean {
        // Lowercase two-digit hex per byte gives 64 characters, matching the format of
        // PASSWORD_SHA256.
        val hex = MessageDigest.getInstance("SHA-256")
            .digest(password.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        // An exact string match, so case and length must agree.
        return hex == PASSWORD_SHA256
    }
}
