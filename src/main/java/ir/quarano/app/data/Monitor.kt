/*
 * Probes each configured endpoint in turn, timing it and keeping its raw body or its error, then
 * folds the results into one report. build reads the "monitoring" body for the server time, the
 * top-level raw pairs and each parameter's value and age. It uses the "hourly" body only as a
 * fallback for the last-data time. Ages are measured against the server time when it parses,
 * otherwise against the phone time.
 */
package ir.quarano.app.data

import java.time.LocalDateTime
import org.json.JSONObject

/**
 * The insertion order of this map sets the display order of parameters in build, and keys not
 * listed here sort after all of these.
 */
val PARAM_LABELS = linkedMapOf(
    "solar_wind_speed_km_s" to "سرعت باد خورشیدی",
    "bz_nT" to "Bz",
    "bt_nT" to "Bt",
    "kp_index" to "شاخص Kp",
    "f10_7_index" to "F10.7",
    "Radio Blackouts Storm" to "اشعه ایکس (Radio Blackouts)",
    "temp" to "دمای باد خورشیدی",
    "proton" to "شار پروتون",
    "dst_nt" to "Dst",
    "sun_spot" to "لکه\u200cهای خورشیدی",
)

object Monitor {

    // Failures never propagate: any exception becomes a failed check with the elapsed time, size 0
    // and the exception message or, lacking one, the class name.
    private suspend fun probe(name: String, url: String): EndpointCheck {
        val t0 = System.currentTimeMillis()
        return try {
            val raw = Api.get(url)
            val ms = System.currentTimeMillis() - t0
            EndpointCheck(name, url, true, ms, raw.length, null, raw)
        } catch (e: Exception) {
            EndpointCheck(name, url, false, System.currentTimeMillis() - t0, 0, e.message ?: e.javaClass.simpleName, null)
        }
    }

    /** انجام همهٔ تست‌ها به ترتیب */
    suspend fun run(): MonitorResult {
        // map runs sequentially, so the probes happen one after another rather than concurrently.
        val checks = AdminConfig.ENDPOINTS.map { (name, url) -> probe(name, url) }
        return build(Tm.now(), checks)
    }

    /** ساختن گزارش کامل از نتایج خام + زمان مبنای گوشی */
    fun build(now: LocalDateTime, eps: List<EndpointCheck>): MonitorResult {
        var serverTime: LocalDateTime? = null
        var mLast: LocalDateTime? = null
        val rawPairs = mutableListOf<Pair<String, String>>()
        val params = mutableListOf<ParamCheck>()

        // first throws if no check is named "monitoring", and the same holds for "hourly" below. A
        // null raw skips parsing, and runCatching swallows parse errors, keeping whatever was set
        // before the failure.
        eps.first { it.name == "monitoring" }.raw?.let { r ->
            runCatching {
                val o = JSONObject(Api.cleanJson(r))
                serverTime = Tm.parse(o.optString("server_time").ifEmpty { o.optString("now") })
                for (k in o.keys()) {
                    if (k == "params" || k == "server_time") continue
                    rawPairs.add(k to o.opt(k).toString())
                }
                val ref = serverTime ?: now
                o.optJSONObject("params")?.let { p ->
                    for (k in p.keys().asSequence().toList().sortedBy { PARAM_LABELS.keys.indexOf(it).let { i -> if (i < 0) 99 else i } }) {
                        val item = p.optJSONObject(k) ?: continue
                        val t = item.optString("time")
                        val parsed = Tm.parse(t)
                        val v = item.opt("value")
                        // Numbers and numeric strings become a Double: "3.5" gives 3.5, while
                        // "n/a" gives null and is shown as the raw text.
                        val vn: Double? = when (v) {
                            is Number -> v.toDouble()
                            else -> v?.toString()?.toDoubleOrNull()
                        }
                        val label = PARAM_LABELS[k] ?: k
                        val valStr = when {
                            vn != null -> {
                                // A value with magnitude of at least 100, or a whole value, gets 0
                                // decimals, so 450.7 and 5.0 both use 0 and 2.34 uses 2.
                                val disp = if (kotlin.math.abs(vn) >= 100 || vn == kotlin.math.floor(vn)) Fa.num(vn, 0) else Fa.num(vn, 2)
                                if (k == "Radio Blackouts Storm") Status.classFromRadio(vn)?.let { "$disp  ($it)" } ?: disp else disp
                            }
                            v != null -> v.toString()
                            else -> "—"
                        }
                        val age = parsed?.let { Tm.minutes(it, ref) }
                        params.add(ParamCheck(k, label, valStr, t, parsed, age))
                    }
                }
                // The newest parsed parameter time wins. If none parsed, the top-level last_update
                // is used, then last_data.
                mLast = params.mapNotNull { it.time }.maxOrNull()
                    ?: Tm.parse(o.optString("last_update").ifEmpty { o.optString("last_data") })
            }
        }

        // if monitoring missing/broken, try hourly for a fallback last-data time
        var hourlyLast: LocalDateTime? = null
        eps.first { it.name == "hourly" }.raw?.let { r ->
            runCatching { hourlyLast = Tm.parse(Api.parseHourly(Api.cleanJson(r)).datetime) }
        }

        val lastData = mLast ?: hourlyLast
        // This reports "hourly" whenever monitoring gave no time, even if the hourly time is null
        // too.
        val source = if (mLast != null) "monitoring" else "hourly"
        return MonitorResult(
            now,
            serverTime,
            lastData,
            source,
            lastData?.let { Tm.minutes(it, serverTime ?: now) },
            serverTime?.let { Tm.minutes(it, now) },
            rawPairs,
            eps,
            params,
        )
    }
}
