/*
 * Builds English prose from one hour's readings: a sentence of the present measurements, then one
 * of flare probabilities, each omitted when all its values are null.
 */
package ir.quarano.app.data

// English status report, used by Status.report when L.en is set.
internal fun reportEn(h: Hourly, c: Charts): String {
    val parts = buildList {
        h.windSpeed?.let { add("solar wind speed is ${Fa.num(it, 0)} km/s") }
        h.kp?.let { add("the Kp index is ${Fa.num(it, 0)}") }
        Status.xrayClassOf(h, c)?.let { add("the X-ray flux is around class $it") }
        h.f107?.let { add("the 10.7 cm solar radio flux is ${Fa.num(it, 0)} sfu") }
    }
    // Three parts give "A, B and C."; one gives "A."; none leaves an empty string.
    var s = if (parts.isEmpty()) "" else
        parts.dropLast(1).joinToString(", ") + (if (parts.size > 1) " and " else "") + parts.last() + "."
    // Every part starts lowercase, so the first letter is capitalized.
    if (s.isNotEmpty()) s = s[0].uppercase() + s.substring(1)
    val probs = listOfNotNull(
        h.flareProbC?.let { "C-class flare is about ${Fa.num(it, 0)}%" },
        h.flareProbM?.let { "M-class ${Fa.num(it, 0)}%" },
        h.flareProbX?.let { "X-class ${if (it < 50) "only " else ""}${Fa.num(it, 0)}%" },
    )
    if (probs.isNotEmpty()) {
        val pr = if (probs.size == 1) probs[0] else probs.dropLast(1).joinToString(", ") + " and " + probs.last()
        s += " The probability of a $pr."
    }
    return s
}
