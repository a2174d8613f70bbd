package ir.quarano.app.data

import java.net.URI

import org.json.JSONArray
import org.json.JSONObject

/**
 * Client-side in-app updater: fetches the version descriptor and validates the download URL
 * against a fixed host allowlist before it is handed on.
 */
object Updater {
    /** Update check switch. */
    const val ENABLED = true

    const val VERSION_URL = "http://updates.example/appversion.aspx"

    private const val HOST = "updates.example"

    /** Scheme used for relative paths and for the returned URL. */
    private val SCHEME = if (VERSION_URL.startsWith("https")) "https" else "http"

    /** Fetch the descriptor and return it if its url is safe; else null. */
    suspend fun check(): UpdateInfo? {
        if (!ENABLED) return null
        return parse(Api.get(VERSION_URL))
    }

    /** JSON → UpdateInfo, or null if the descriptor is malformed or its url fails validation. */
    fun parse(raw: String): UpdateInfo? {
        val j = Api.cleanJson(raw).trim()
        val o = (if (j.startsWith("[")) JSONArray(j).optJSONObject(0) else JSONObject(j)) ?: return null
        val version = o.optString("version").trim()
        if (!Regex("\\d+(\\.\\d+)*").matches(version)) return null
        val rawUrl = o.optString("url").ifEmpty { o.optString("link").ifEmpty { o.optString("path") } }
        val safe = safeUrl(rawUrl) ?: return null
        // A missing or unrecognised "force" value is treated as a forced update.
        val force = when (val f = o.opt("force")) {
            is Boolean -> f
            is Number  -> f.toInt() != 0
            is String  -> f == "1" || f.equals("true", true)
            else       -> true
        }
        val notes = o.optString("notes").trim()
        return UpdateInfo(version, safe, force, notes)
    }

    /**
     * Resolve `input` (absolute or relative) to a canonical URL on the allowed host, or null if it
     * is not allowed. Relative paths resolve against the constant host. The allowlist check runs
     * against the parsed host, not the raw string; user info, explicit ports, backslashes, `..`
     * and `//` are rejected, and the path must end in `.apk`.
     */
    fun safeUrl(input: String?): String? {
        if (input == null) return null
        val t = input.trim()
        if (t.isEmpty() || t.contains('\\') || t.contains("..") || t.startsWith("//")) return null
        val abs = when { t.startsWith("/") -> "$SCHEME://$HOST$t"; else -> t }
        return try {
            val uri = URI(abs)
            if (uri.scheme != "https" && uri.scheme != "http") return null
            val h = uri.host?.lowercase() ?: return null
            if ((h != HOST && h != "www.$HOST") || uri.userInfo != null || uri.port != -1) return null
            val path = uri.rawPath ?: return null
            if (!path.lowercase().endsWith(".apk") || path.startsWith("//")) return null
            "$SCHEME://$h$path"
        } catch (_: Throwable) { null }
    }

    /** Numeric per-component compare: "2.1" > "2.0.9". */
    fun isNewer(server: String, installed: String): Boolean {
        val s = server.split('.').map { it.toIntOrNull() ?: 0 }
        val i = installed.split('.').map { it.toIntOrNull() ?: 0 }
        for (k in 0 until maxOf(s.size, i.size)) {
            val a = s.getOrElse(k) { 0 }
            val b = i.getOrElse(k) { 0 }
            if (a != b) return a > b
        }
        return false
    }
}
