/*
 * Bundles a loading flag, fetched data and error messages; defaults mean still loading with
 * nothing received.
 */
package ir.quarano.app.data

data class UiState(
    val loading: Boolean = true,
    val hourly: Hourly? = null,
    val alerts: List<Alert> = emptyList(),
    val charts: Charts = Charts(emptyMap()),
    val errors: List<String> = emptyList(),
)
