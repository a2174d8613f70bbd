/*
 * Estimates three storm levels and packs them with display texts into StormLevels. fetch gathers
 * an X-ray class, Kp and proton flux, any of which may be missing, and maps each through its scale
 * function, so a missing input yields a null level.
 */
package ir.quarano.app.data

import org.json.JSONObject

/** برآورد سطوح طوفان فضایی */
object Storms {

    fun rFromClass(cls: String?): Int? {
        val m = Regex("([ABCMX])\\s*([\\d.]+)").find(cls?.uppercase() ?: return null) ?: return null
        val base = when (m.groupValues[1]) { "A" -> 1e-8; "B" -> 1e-7; "C" -> 1e-6; "M" -> 1e-5; else -> 1e-4 }
        val flux = (m.groupValues[2].toDoubleOrNull() ?: return null) * base
        val th = listOf(1e-5, 5e-5, 1e-4, 1e-3, 2e-3)
        // Counts thresholds reached, with a small tolerance: M5 gives 5e-5, reaching two, so level
        // 2; X20 gives 2e-3, level 5.
        return th.count { flux >= it - 1e-12 }
    }

    /**
     * Kp 7.4 floors to 7, so level 3; the epsilon keeps near-whole values from flooring one lower.
     */
    fun gFromKp(kp: Double?): Int? = kp?.let { (kotlin.math.floor(it + 1e-9).toInt() - 4).coerceIn(0, 5) }

    fun sFromPfu(p: Double?): Int? =
        p?.let { listOf(10.0, 100.0, 1000.0, 1e4, 1e5).count { th -> it >= th } }

    suspend fun fetch(): StormLevels {
        val hourly = runCatching { Api.hourly() }.getOrNull()
        val cls = hourly?.xrayClass ?: Status.classFromRadio(hourly?.radioBlackout)
        val kp = hourly?.kp
        // شار پروتون: ابتدا از صفحهٔ پایش، وگرنه آخرین مقدار نمودار پروتون
        var pfu = runCatching {
            val v = JSONObject(Api.cleanJson(Api.get(Api.MONITOR)))
                .getJSONObject("params").getJSONObject("proton")
                .opt("value")
            ((v as? Number)?.toDouble() ?: v.toString().toDouble()).pow10()
        }.getOrNull()
        if (pfu == null) {
            pfu = runCatching {
                val s = Api.charts().series["proton"].orEmpty()
                // An empty or all-null series throws here and becomes null.
                val last = s.lastOrNull { it != null }!!
                // مقادیر منفی یعنی سری لگاریتمی است
                if (s.any { it != null && it < 0 }) last.pow10() else last
            }.getOrNull()
        }
        return StormLevels(
            rFromClass(cls), cls,
            gFromKp(kp), kp?.let { "Kp ${Fa.num(it, 0)}" },
            sFromPfu(pfu), pfu?.let { Fa.ltr("${Fa.num(it, if (it < 10) 2 else 0)} pfu") },
        )
    }

    private fun Double.pow10() = Math.pow(10.0, this)
}
