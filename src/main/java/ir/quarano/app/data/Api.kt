package ir.quarano.app.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the space-weather data endpoints (plain HTTP).
 *
 * Endpoints:
 *  - hourly solar activity → {datetime/updated, parameters{…}, source, notes}
 *  - chart data            → {data: {sfu:[…], xray:[…], …}}
 *  - alerts                → JSON array (or wrapped array) of alert rows
 */
object Api {

    const val BASE = "http://data-feed.example"
    const val HOURLY = "$BASE/hourly_solar_activity.aspx"
    const val CHARTS = "$BASE/ChartData.ashx"
    const val ALERTS = "$BASE/data1.aspx?id=alert"
    const val MONITOR = "$BASE/monitoring.aspx"
    const val MESSAGE = "$BASE/AppMessage.ashx"
    /**
     * Posts a user message to the message endpoint. On an SSLException the
     * request is retried once over plain http. Returns (ok, message-to-show-the-user).
     */
    suspend fun sendMessage(name: String, contact: String, body: String, device: String, version: String): Pair<Boolean, String> {
        return try {
            postMessage(MESSAGE, name, contact, body, device, version)
        } catch (e: SSLException) {
            postMessage("http://" + MESSAGE.removePrefix("https://"), name, contact, body, device, version)
        }
    }

    private suspend fun postMessage(target: String, name: String, contact: String, body: String, device: String, version: String): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
        val form = "name=${enc(name)}&contact=${enc(contact)}&body=${enc(body)}&device=${enc(device)}&version=${enc(version)}"
        val c = URL(target).openConnection() as HttpURLConnection
        try {
            c.apply {
                requestMethod = "POST"; doOutput = true
                connectTimeout = 15_000; readTimeout = 20_000
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            }
            c.outputStream.use { it.write(form.toByteArray(Charsets.UTF_8)) }
            val code = c.responseCode
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            val txt = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            val o = runCatching { JSONObject(cleanJson(txt)) }.getOrNull()
            val ok = code in 200..299 && (o?.optBoolean("ok", true) ?: true)
            val msg = o?.optString("message").orEmpty().ifBlank {
                if (ok) tr("پیام شما ارسال شد", "Your message was sent") else tr("خطا ($code)", "Error ($code)")
            }
            Pair(ok, msg)
        } finally {
            c.disconnect()
        }
    }

    internal suspend fun get(url: String): String {
        // On a TLS/SSL failure for an https URL, fall back ONCE to the same URL
        // over plain http. Non-SSL errors (timeout, DNS, 404…) are rethrown.
        try {
            return getOnce(url)
        } catch (e: SSLException) {
            if (url.startsWith("https://")) return getOnce("http://" + url.removePrefix("https://"))
            throw e
        }
    }

    private suspend fun getOnce(url: String): String = withContext(Dispatchers.IO) {
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000; readTimeout = 25_000
            setRequestProperty("Accept", "application/json, */*")
            setRequestProperty("User-Agent", "QuaraNoApp/1.0 (Android)")
        }
        try {
            val code = c.responseCode
            if (code !in 200..299) throw IOException("HTTP $code")
            c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            c.disconnect()
        }
    }

    /**
     * GET with a scheme fallback: on any failure of an https URL, retry the
     * same URL over plain http; otherwise rethrow.
     */
    private suspend fun getWithFallback(url: String): String {
        return try {
            get(url)
        } catch (e: Exception) {
            if (url.startsWith("https://")) get("http://" + url.removePrefix("https://")) else throw e
        }
    }

    /**
     * Strips a leading BOM/whitespace, then anything before the first { or [ and
     * after the matching last } or ], so the object/array inside is what we parse.
     * Returns the trimmed string if no usable braces are found.
     */
    internal fun cleanJson(raw: String): String {
        var s = raw.trimStart('\uFEFF', ' ', '\n', '\r', '\t')
        val a = s.indexOf('{'); val b = s.indexOf('[')
        val start = listOf(a, b).filter { it >= 0 }.minOrNull() ?: return s
        val end = if (s[start] == '{') s.lastIndexOf('}') else s.lastIndexOf(']')
        if (end <= start) return s
        return s.substring(start, end + 1)
    }

    /** Parses a Double that may be a number or a string like "148.2" / "2,5". */
    private fun JSONObject.num(vararg keys: String): Double? {
        for (k in keys) {
            if (has(k) && !isNull(k)) {
                when (val v = opt(k)) {
                    is Number -> return v.toDouble()
                    is String -> v.replace(",", ".").filter { it.isDigit() || it == '.' || it == '-' }.toDoubleOrNull()?.let { return it }
                }
            }
        }
        return null
    }

    private fun JSONObject.str(vararg keys: String): String? {
        for (k in keys) if (has(k) && !isNull(k)) optString(k).trim().takeIf { it.isNotEmpty() }?.let { return it }
        return null
    }

    suspend fun hourly(): Hourly = parseHourly(cleanJson(get(HOURLY)))

    fun parseHourly(json: String): Hourly {
        val root = JSONObject(json)
        val p = root.optJSONObject("parameters") ?: root // fall back if no wrapper
        return Hourly(
            datetime = root.str("datetime", "updated", "time") ?: "",
            windSpeed = p.num("solar_wind_speed_km_s", "wind", "solar_wind_speed"),
            f107 = p.num("f10_7_index", "f107", "sfu"),
            kp = p.num("kp_index", "kp"),
            bz = p.num("bz_nT", "bz_nt", "bz"),
            bt = p.num("bt_nT", "bt_nt", "bt"),
            dst = p.num("dst_nt", "dst_nT", "dst"),
            radioBlackout = p.num("Radio Blackouts Storm", "radio_blackouts"),
            sunspot = p.num("sun_spot", "sunspot"),
            xrayClass = p.str("xray_class", "x_ray_class", "xray"),
            flareProbC = p.num("flare_prob_c", "c_flare_probability"),
            flareProbM = p.num("flare_prob_m", "m_flare_probability"),
            flareProbX = p.num("flare_prob_x", "x_flare_probability"),
            source = root.str("source"),
            notes = root.str("notes")
        )
    }

    suspend fun charts(): Charts = parseCharts(cleanJson(get(CHARTS)))

    val CHART_KEYS = listOf(
        "sfu", "xray", "wind", "bt", "bz", "dens", "kp", "dst", "elec", "proton", "temp"
    )

    fun parseCharts(json: String): Charts {
        val root0 = JSONObject(json)
        var root = root0.optJSONObject("data") ?: root0
        root = root.optJSONObject("series") ?: root
        val out = LinkedHashMap<String, List<Double?>>()
        for (k in CHART_KEYS) {
            val arr = root.optJSONArray(k) ?: continue
            val list = ArrayList<Double?>(arr.length())
            for (i in 0 until arr.length()) list.add(value(arr.opt(i)))
            out[k] = list
        }
        return Charts(out)
    }

    /** A chart sample is a number, a numeric string, an object or array whose value we extract, or null. */
    private fun value(v: Any?): Double? = when (v) {
        null, JSONObject.NULL -> null
        is Number -> v.toDouble().takeIf { !it.isNaN() }
        is String -> v.toDoubleOrNull()
        is JSONObject -> v.num("v", "value", "y")
        is JSONArray -> value(v.opt(v.length() - 1)) // nested array → take last
        else -> null
    }

    suspend fun alerts(): List<Alert> = parseAlerts(cleanJson(getWithFallback(ALERTS)))

    fun parseAlerts(json: String): List<Alert> {
        // The endpoint can return the array directly, OR wrapped in an object
        // such as {"data":[...]} / {"alert":[...]}. Be tolerant.
        val trimmed = json.trim()
        val arr = if (trimmed.startsWith("[")) JSONArray(trimmed) else {
            val obj = JSONObject(trimmed)
            // find the first array value (data/alert/alerts/whatever it's called)
            listOf("alerts", "alert", "data", "items", "Table", "rows")
                .firstNotNullOfOrNull { k -> obj.optJSONArray(k) }
                ?: obj.keys().asSequence().firstNotNullOfOrNull { k -> obj.optJSONArray(k) }
                ?: JSONArray().apply { put(obj) } // single object wrapper
        }
        val out = ArrayList<Alert>()
        for (i in 0 until arr.length()) {
            when (val item = arr.opt(i)) {
                is JSONObject -> {
                    // Field names vary; try JSON keys, then Persian headers, then
                    // the longest value in the object.
                    val alertText = item.str("peralert", "alert", "text", "message", "متن", "اخطار", "متن اخطار")
                        ?: item.keys().asSequence().map { item.optString(it) }.maxByOrNull { it.length }.orEmpty()
                    out.add(
                        Alert(
                            item.str("alertid", "id", "code", "شماره", "کد").orEmpty(),
                            item.keys().asSequence().find { it.contains("شمسی") }?.let { item.optString(it) }
                                ?: item.str("shamsi", "alertdate", "date", "تاریخ") ?: "",
                            alertText,
                            item.str("enalert", "en_alert", "alert_en", "englishalert").orEmpty()
                        )
                    )
                }
                // A row as an array: [id, date, …, text] → the text is the last column
                is JSONArray -> out.add(
                    Alert(
                        item.optString(0),
                        item.optString(1),
                        item.optString(item.length() - 1)
                    )
                )
                // A bare string row
                is String -> out.add(Alert("", "", item))
            }
        }
        return out.map { a ->
            a.copy(
                id = a.id.trim(),
                text = cleanText(a.text),
                enText = cleanText(a.enText)
            )
        }
            .filter { it.text.isNotBlank() }
            .take(4)
    }

    /**
     * Tidies alert text: a mangled "Kp…index" form (e.g. "Kp_index", "Kp ( index _")
     * becomes "Kp ", remaining underscores become spaces, and runs of whitespace
     * collapse to ONE space.
     */
    fun cleanText(s: String): String {
        val t = Regex("""Kp\s*[_)(]\s*index\s*_?""").replace(s, "Kp ")
            .replace('_', ' ')
        return Regex("""\s+""").replace(t, " ").trim()
    }
}
