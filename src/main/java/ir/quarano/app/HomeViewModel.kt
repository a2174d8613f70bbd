/*
 * Keeps the home screen's state in a StateFlow, refreshing it once at start and then every ten
 * minutes until the view model's scope is cancelled. Each refresh flags loading, fetches hourly
 * data, alerts and charts together, then merges them into the state, keeping the old value for any
 * failed fetch and listing failures as messages in both languages.
 */
package ir.quarano.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ir.quarano.app.data.Api
import ir.quarano.app.data.UiState
import ir.quarano.app.data.tr
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HomeViewModel : ViewModel() {
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    init {
        viewModelScope.launch {
            while (true) {
                refresh()
                // That is 600,000 ms; refresh only launches its own coroutine, so the wait starts
                // at once rather than after the fetch ends.
                delay(10 * 60_000)
            }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true) }

            // Fetch concurrently; collect partial errors so a failing endpoint
            // doesn't wipe out working ones.
            val errors = mutableListOf<String>()
            val hourlyD = async { runCatching { Api.hourly() } }
            val alertsD = async { runCatching { Api.alerts() } }
            val chartsD = async { runCatching { Api.charts() } }

            // All three fetches were started above, so they run at the same time; runCatching
            // keeps a fetch failure from throwing here.
            val hourly = hourlyD.await()
            val alerts = alertsD.await()
            val charts = chartsD.await()

            if (hourly.isFailure) errors += tr("پارامترهای لحظه‌ای: ${hourly.exceptionOrNull()?.message}", "Live parameters: ${hourly.exceptionOrNull()?.message}")
            if (alerts.isFailure) errors += tr("اخطارها: ${alerts.exceptionOrNull()?.message}", "Alerts: ${alerts.exceptionOrNull()?.message}")
            if (charts.isFailure) errors += tr("نمودارها: ${charts.exceptionOrNull()?.message}", "Charts: ${charts.exceptionOrNull()?.message}")

            // The error list is replaced each time, so a fully successful refresh clears earlier
            // messages.
            _state.update {
                it.copy(
                    hourly = hourly.getOrNull() ?: it.hourly,
                    alerts = alerts.getOrNull() ?: it.alerts,
                    charts = charts.getOrNull() ?: it.charts,
                    loading = false,
                    errors = errors
                )
            }
        }
    }
}
