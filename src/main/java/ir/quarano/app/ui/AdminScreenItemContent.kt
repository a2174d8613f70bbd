/*
 * Renders the admin screen's health-monitor card as a lazy-list item. It shows a status title
 * coloured by the last MonitorResult, a manual check button or a spinner, and one line per
 * reported problem. The constructor captures the result plus three shared MutableStates. The
 * button passes those states, together with prefs, to check, which runs inside the given coroutine
 * scope.
 */
package ir.quarano.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quarano.app.data.MonitorResult
import ir.quarano.app.data.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/* ── مانیتور سلامت ────────────────────────────────────────
   وضعیت آخرین بررسی + بررسی دستی.                          */

class AdminScreenItemContent internal constructor(
    private val monitorResult: MonitorResult?,
    private val scope: CoroutineScope,
    private val prefs: Prefs,
    private val busy: MutableState<Boolean>,
    private val resultState: MutableState<MonitorResult?>,
    private val lastBg: MutableState<String>,
) {
    @Composable
fun LazyItemScope.Content() {
    // A null result and an unhealthy one both give false here, so the when blocks below test null
    // first to tell the still-checking state apart from a failure.
    val ok = monitorResult?.healthy == true
    Card {
        Row(verticalAlignment = Alignment.CenterVertically) {
            val title = when {
                monitorResult == null -> "در حال بررسی…"
                ok -> "✓ همه چیز سالم است"
                else -> "⚠ مشکل شناسایی شد"
            }
            val tint = when {
                monitorResult == null -> C.muted
                ok -> C.ok
                else -> C.storm
            }
            Text(title, modifier = Modifier.weight(1f),
                color = tint, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // Reading busy.value subscribes this composable to that state, so the spinner and the
            // button swap whenever it changes.
            if (busy.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp), color = C.sun, strokeWidth = 2.dp
                )
            } else {
                TextButton(onClick = {
                    scope.launch { check(prefs, busy, resultState, lastBg) }
                }) { Text("بررسی") }
            }
        }
        // A null result or a missing problems list draws nothing below the title row.
        monitorResult?.problems?.forEach { p ->
            Text("• ${p.message}", color = C.storm, fontSize = 13.sp)
        }
    }
}
}
