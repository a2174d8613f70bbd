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
