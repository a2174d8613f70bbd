package ir.quarano.app.data

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

/**
 * Every setter uses apply(), so later reads see the new value at once and the disk write happens
 * asynchronously. lang falls back to "en" for any device language other than "fa", and that
 * fallback is not stored.
 */
class Prefs(ctx: Context) {

    /**
     * The application context keeps this object from holding on to an Activity.
     */
    private val sp: SharedPreferences =
        ctx.applicationContext.getSharedPreferences("sw_prefs", Context.MODE_PRIVATE)

    /** منوی مدیریت باز شده؟ */
    var adminUnlocked: Boolean
        get() = sp.getBoolean("admin", false)
        set(v) = sp.edit().putBoolean("admin", v).apply()

    /** هشدار فعال است؟ */
    var notifyEnabled: Boolean
        get() = sp.getBoolean("notify", false)
        set(v) = sp.edit().putBoolean("notify", v).apply()

    /** آخرین مشکلِ گزارش‌شده */
    var lastAlertKey: String
        get() = sp.getString("alertKey", "") ?: ""
        set(v) = sp.edit().putString("alertKey", v).apply()

    /**
     * Reads as 0 until a value has been stored.
     */
    var lastAlertAt: Long
        get() = sp.getLong("alertAt", 0L)
        set(v) = sp.edit().putLong("alertAt", v).apply()

    /** تعداد بررسی‌های ناموفق پشت‌سرهم */
    var failStreak: Int
        get() = sp.getInt("fails", 0)
        set(v) = sp.edit().putInt("fails", v).apply()

    /** آخرین نتیجهٔ خلاصه */
    var lastCheck: String
        get() = sp.getString("lastCheck", "") ?: ""
        set(v) = sp.edit().putString("lastCheck", v).apply()

    /** زبان اپ: "fa" یا "en" (پیش‌فرض: بر اساس زبان گوشی) */
    var lang: String
        get() = sp.getString("lang", null)
            ?: if (Locale.getDefault().language == "fa") "fa" else "en"
        set(v) = sp.edit().putString("lang", v).apply()

    /** هشدار طوفان فعال است؟ */
    var stormNotify: Boolean
        get() = sp.getBoolean("stormNotify", false)
        set(v) = sp.edit().putBoolean("stormNotify", v).apply()

    /** زیرسیستم‌های هشداردهنده را تک‌تک می‌شود خاموش کرد */
    fun scaleOn(letter: String): Boolean = sp.getBoolean("storm_on_$letter", true)
    /**
     * Keys are built per letter. A missing key reads as true, so a subsystem stays enabled until
     * it is turned off.
     */
    fun setScaleOn(letter: String, v: Boolean) = sp.edit().putBoolean("storm_on_$letter", v).apply()

    /** آخرین سطح گزارش‌شدهٔ هر زیرسیستم */
    fun lastLevel(letter: String): Int = sp.getInt("storm_last_$letter", 0)
    /**
     * Reads as 0 for a letter that has never been recorded.
     */
    fun setLastLevel(letter: String, v: Int) = sp.edit().putInt("storm_last_$letter", v).apply()
}
