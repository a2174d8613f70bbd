/*
 * A plain class, so instances compare by identity; it bundles a min–max range, thresholds, tick
 * labels and a value formatter.
 */
package ir.quarano.app.ui

class StormSpec(
    val key: String,
    val letter: String,
    val title: String,
    val subtitle: String,
    val log: Boolean,
    val min: Double,
    val max: Double,
    val thresholds: List<Double>,
    val leftTicks: List<Pair<Double, String>>,
    val bars: Boolean = false,
    val valueText: (Double) -> String,
)
