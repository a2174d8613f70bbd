package ir.quarano.app.data

/**
 * Pure status/classification rules (CALM thresholds). No Android dependencies.
 */
object Status {
    // ── CALM thresholds ─────────────
    const val WIND_FAST = 500.0   // fast solar wind, km/s
    const val BT_STRONG = 10.0    // strong IMF, nT
    const val DENS_HIGH = 20.0    // high density, cm⁻³
    const val KP_STORM = 5.0      // Kp onset
    const val DST_STORM = -50.0   // Dst ring-current storm
    const val XRAY_M1 = 1e-5      // M1 X-ray flux, W/m²

    /** NOAA R flare index → approx GOES X-ray flux (W/m²). */
    fun radioIndexToFlux(v: Double?): Double? {
        // Zero, negative or missing R values give null. Each band of nine index steps covers one
        // flux decade, e.g. 30 → (30 − 27) × 1e-5 = 3e-5, class M3.
        if (v == null || v <= 0) return null
        return when {
            v <= 9 -> v * 1e-8
            // The 0.1 floor stops a value just past a band edge, e.g. 18.05, from collapsing to
            // near-zero flux.
            v <= 18 -> maxOf(v - 9, 0.1) * 1e-7
            v <= 27 -> maxOf(v - 18, 0.1) * 1e-6
            v <= 36 -> maxOf(v - 27, 0.1) * 1e-5
            else -> maxOf(v - 36, 0.1) * 1e-4
        }
    }

    /** A flux series, converting NOAA R-index values to flux when detected. */
    fun xrayFlux(s: List<Double?>): List<Double?> =
        if ((s.mapNotNull { it }.maxOrNull() ?: 0.0) > 0.01) s.map { radioIndexToFlux(it) } else s

    /** flux → GOES class, e.g. 3.2e-5 → "M3.2". */
    fun xrayClass(flux: Double?): String? {
        if (flux == null || flux <= 0.0) return null
        // t is the class's decade base, so 3.2e-5 / 1e-5 gives the 3.2 in "M3.2". Anything below
        // 1e-7 is class A on a 1e-8 base.
        val (cls, t) = when {
            flux >= 1e-4 -> "X" to 1e-4
            flux >= 1e-5 -> "M" to 1e-5
            flux >= 1e-6 -> "C" to 1e-6
            flux >= 1e-7 -> "B" to 1e-7
            else -> "A" to 1e-8
        }
        // Locale.US keeps the decimal separator a dot whatever the device locale.
        return cls + "%.1f".format(java.util.Locale.US, flux / t)
    }

    /** NOAA R-level → approx GOES class (last resort). */
    fun classFromRadio(v: Double?): String? {
        if (v == null || v <= 0) return null
        // These are the same nine-step bands as radioIndexToFlux, read without going through flux:
        // 30 → "M3.0", 9 → "A9.0".
        val (cls, t) = when {
            v <= 9 -> "A" to 0.0
            v <= 18 -> "B" to 9.0
            v <= 27 -> "C" to 18.0
            v <= 36 -> "M" to 27.0
            else -> "X" to 36.0
        }
        return cls + "%.1f".format(java.util.Locale.US, v - t)
    }

    /** The GOES class for the current hour: direct class → NOAA R level → flux. */
    fun xrayClassOf(h: Hourly?, c: Charts): String? =
        h?.xrayClass ?: classFromRadio(h?.radioBlackout)
            ?: xrayClass(xrayFlux(c.series["xray"] ?: emptyList()).lastOrNull { it != null })

    /** Build the scene statuses from the hour + short series (CALM thresholds). */
    fun compute(h: Hourly?, c: Charts): SceneStatus {
        val cls = xrayClassOf(h, c)
        val sunLvl = when {
            cls == null -> Level.UNKNOWN
            "MX".contains(cls.first().uppercaseChar()) -> Level.ACTIVE
            else -> Level.CALM
        }
        val sunNote = cls?.let { tr( "اشعه ایکس $it", "X-ray $it") } ?: "—"

        // Hourly values take precedence and chart tails fill gaps. Density only ever comes from
        // the chart.
        val wind = h?.windSpeed ?: c.last("wind")
        val bt = h?.bt ?: c.last("bt")
        val bz = h?.bz ?: c.last("bz")
        val dens = c.last("dens")
        val windLvl = when {
            // Density alone never makes the wind status known. A missing value counts as 0, so it
            // can never trigger ACTIVE.
            wind == null && bt == null -> Level.UNKNOWN
            (wind ?: 0.0) >= WIND_FAST || (bt ?: 0.0) >= BT_STRONG || (dens ?: 0.0) >= DENS_HIGH -> Level.ACTIVE
            else -> Level.CALM
        }
        val windNote = wind?.let { Fa.ltr(Fa.num(it, 0) + " km/s") } ?: "—"

        val kp = h?.kp ?: c.last("kp")
        val dst = h?.dst ?: c.last("dst")
        val earthLvl = when {
            // Missing Kp or Dst counts as 0, which meets neither threshold. Dst is storm-level at
            // or below −50.
            kp == null && dst == null -> Level.UNKNOWN
            (kp ?: 0.0) >= KP_STORM || (dst ?: 0.0) <= DST_STORM -> Level.ACTIVE
            else -> Level.CALM
        }
        val earthNote = kp?.let { "Kp " + Fa.num(it, 0) } ?: "—"

        // bzSouth is true for negative Bz and null when Bz is unknown.
        return SceneStatus(sunLvl, sunNote, windLvl, windNote, bz?.let { it < 0 }, earthLvl, earthNote)
    }

    /**
     * The current-status report text, including its flare-probability sentence.
     */
    fun report(h: Hourly?, c: Charts): String {
        // Without an hour only the loading text is returned, even if the charts hold data.
        h ?: return tr("در حال دریافت آخرین داده‌ها…", "Loading the latest data…")
        if (L.en) return reportEn(h, c)
        val parts = buildList {
            h.windSpeed?.let { add("سرعت باد خورشیدی ${Fa.num(it, 0)} کیلومتر بر ثانیه") }
            h.kp?.let { add("شاخص Kp برابر ${Fa.num(it, 0)}") }
            xrayClassOf(h, c)?.let { add("کلاس اشعه ایکس در حدود $it") }
            h.f107?.let { add("شار رادیویی خورشید در طول موج ۱۰٫۷ سانتی‌متر ${Fa.num(it, 0)} sfu") }
        }
        // Parts join as "a، b و c است."; a single part needs no conjunction.
        var s = if (parts.isEmpty()) "" else
            parts.dropLast(1).joinToString("، ") + (if (parts.size > 1) " و " else "") + parts.last() + " است."
        val probs = listOfNotNull(
            h.flareProbC?.let { "کلاس C حدود ${Fa.num(it, 0)}٪" },
            h.flareProbM?.let { "کلاس M حدود ${Fa.num(it, 0)}٪" },
            h.flareProbX?.let { "کلاس X ${if (it < 50) "تنها" else "حدود"} ${Fa.num(it, 0)}٪" },
        )
        if (probs.isNotEmpty()) {
            val pr = if (probs.size == 1) probs[0] else probs.dropLast(1).joinToString("، ") + " و " + probs.last()
            s += " احتمال شراره $pr برآورد شده است."
        }
        return s
    }

}
