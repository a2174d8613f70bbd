/*
 * Carries three nullable levels, each paired with an optional display text.
 */
package ir.quarano.app.data

data class StormLevels(
    val r: Int?, val rText: String?,
    val g: Int?, val gText: String?,
    val s: Int?, val sText: String?,
)
