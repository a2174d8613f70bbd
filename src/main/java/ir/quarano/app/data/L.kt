package ir.quarano.app.data

import android.content.Context

/** زبان فعال برنامه؛ از Prefs.lang خوانده می‌شود. */
object L {
    var en = false

    fun init(ctx: Context) {
        en = Prefs(ctx).lang == "en"
    }
}

/** متن فارسی یا انگلیسی، بسته به زبان فعال. */
fun tr(fa: String, en: String): String = if (L.en) en else fa
