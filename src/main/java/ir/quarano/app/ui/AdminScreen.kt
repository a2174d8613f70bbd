/*
 * Shows an admin screen that runs a monitor check when it opens and again 60 seconds after each
 * check finishes, then lays out the latest MonitorResult as a column of cards. The screen keeps
 * its state in remembered MutableStates: the result, a busy flag, the notification switch and the
 * last background-check line. check() is the only place that writes the result, and both the timed
 * loop and the refresh button call it. The notification switch goes through setNotify, which
 * stores the choice and schedules or cancels MonitorWorker. On Android 13 and later, if
 * notification permission is missing, the switch asks for it first. Kv, ParamRow and EndpointRow
 * draw the rows inside the cards.
 */
package ir.quarano.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import ir.quarano.app.MonitorWorker
import ir.quarano.app.R
import ir.quarano.app.data.EndpointCheck
import ir.quarano.app.data.Fa
import ir.quarano.app.data.Monitor
import ir.quarano.app.data.AdminConfig
import ir.quarano.app.data.MonitorResult
import ir.quarano.app.data.ParamCheck
import ir.quarano.app.data.Prefs
import ir.quarano.app.data.Tm
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun AdminScreen(onLogout: () -> Unit) {
    val ctx = LocalContext.current
    // Prefs is built once per composition and supplies both the starting switch value and the last
    // background-check text.
    val prefs = remember { Prefs(ctx) }
    val scope = rememberCoroutineScope()
    val result = remember { mutableStateOf<MonitorResult?>(null) }
    val busy = remember { mutableStateOf(false) }
    // The switch starts from the stored preference, so it shows what was saved before this screen
    // opened.
    val notify = remember { mutableStateOf(prefs.notifyEnabled) }
    val lastBg = remember { mutableStateOf(prefs.lastCheck) }

    // Keeps the switch, the stored preference and the worker schedule in step; calling it with
    // true again schedules again rather than doing nothing.
    fun setNotify(on: Boolean) {
        notify.value = on
        prefs.notifyEnabled = on
        if (on) MonitorWorker.schedule(ctx) else MonitorWorker.cancel(ctx)
    }

    // Only a granted result turns notifications on; a denial leaves the switch off and the
    // preference unchanged.
    val perm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { g ->
        if (g) setNotify(true)
    }

    suspend fun runCheck() = check(prefs, busy, result, lastBg)

    // Keyed on Unit, the loop starts once when the screen enters composition and is cancelled when
    // it leaves. Each pass waits for a full check to finish and then for 60 seconds, so checks are
    // spaced from completion, not on a fixed clock; a manual refresh does not reset this wait.
    LaunchedEffect(Unit) { while (true) { runCheck(); delay(60_000) } }

    // Read once, so every card below renders the same snapshot of the result.
    val r = result.value
    LazyColumn(contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // ===== بخش ۱: وضعیت مانیتورینگ =====
        item {
            Card(title = stringResource(R.string.sec_monitor_status), color = C.amber) {
                // ok is false for a null result as well as when r.healthy is false.
                val ok = r?.healthy == true
                // Colour and headline test the same cases in the same order: no result, healthy,
                // level "severe", then any other level as a warning.
                val color = when {
                    r == null -> C.muted
                    ok -> C.ok
                    r.level == "severe" -> C.storm
                    else -> C.amber
                }
                val headline = when {
                    r == null -> stringResource(R.string.monitor_idle)
                    ok -> stringResource(R.string.monitor_green)
                    r.level == "severe" -> stringResource(R.string.monitor_red)
                    else -> stringResource(R.string.monitor_warn)
                }
                Text(headline, color = color, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                // The problem list is drawn only when there is a result with at least one problem;
                // otherwise the spacing goes straight to the last-check line.
                if (r != null && r.problems.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    r.problems.forEach { a -> Text("• ${a.message}", color = C.text, fontSize = 13.sp) }
                }
                Spacer(Modifier.height(6.dp))
                Text("آخرین بررسی من: " + Tm.show(r?.checkedAt), color = C.muted, fontSize = 12.sp)
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The button is disabled while busy, but the timed loop does not look at busy,
                    // so it can still start a check while one is running.
                    Button(enabled = !busy.value, onClick = { scope.launch { runCheck() } }) {
                        Text(stringResource(R.string.admin_refresh))
                    }
                    Spacer(Modifier.width(12.dp))
                    if (busy.value) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                }
            }
        }

        // ===== بخش ۲: فهرست endpointها =====
        item {
            Card(title = stringResource(R.string.sec_endpoints), color = C.sky) {
                Text(AdminConfig.endpointsReport(r), color = C.text, fontSize = 13.sp, lineHeight = 20.sp)
            }
        }

        // ===== بخش ۳: اعلان‌ها و بررسی پس‌زمینه =====
        item {
            Card(title = stringResource(R.string.sec_actions), color = C.ok) {
                val lb = lastBg.value
                // An empty stored value hides the line instead of showing a bare label.
                if (lb.isNotEmpty()) Text("آخرین بررسی پس‌زمینه: $lb", color = C.muted, fontSize = 12.sp)
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Turning the switch on without POST_NOTIFICATIONS on API 33 and later
                    // launches the request instead of calling setNotify, so the switch stays off
                    // until the grant callback runs. Turning the switch off always goes straight
                    // to setNotify.
                    Switch(checked = notify.value, onCheckedChange = { on ->
                        if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED
                        ) perm.launch(Manifest.permission.POST_NOTIFICATIONS) else setNotify(on)
                    })
                    Text(stringResource(R.string.notify_toggle), modifier = Modifier.padding(start = 8.dp))
                }
                Spacer(Modifier.height(6.dp))
                Text(stringResource(R.string.battery_note), color = C.muted, fontSize = 11.sp)
            }
        }

        // ===== بخش ۴: سلامت لحظه‌ای (valid_time) =====
        if (r != null && r.params.isNotEmpty()) item {
            Card(title = stringResource(R.string.sec_validtime), color = C.gold) {
                Text(AdminConfig.paramsSummary(r), color = C.gold, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                Spacer(Modifier.height(6.dp))
                r.params.forEach { p -> ParamRow(p) }
            }
        }

        // ===== بخش ۵: وضعیت endpointها =====
        item {
            Card(title = stringResource(R.string.sec_endpoint_status), color = C.muted) {
                // A null result shows the idle text; a result with an empty endpoint list leaves
                // the card empty.
                if (r == null) Text(stringResource(R.string.monitor_idle), color = C.muted) else
                r.endpoints.forEach { e -> EndpointRow(e) }
            }
        }

        // ===== بخش ۶: فیلدهای کلیدی =====
        if (r != null && r.monitorFields.isNotEmpty()) item {
            Card(title = stringResource(R.string.sec_fields), color = C.night) {
                r.monitorFields.forEach { (k, v) -> Kv(k, v) }
                r.warnings.forEach { w -> Text(w, color = C.amber, fontSize = 12.sp) }
            }
        }

        // ===== بخش ۷: تنظیمات / خروج =====
        item {
            Card(title = stringResource(R.string.sec_admin), color = C.muted) {
                OutlinedButton(onClick = onLogout) { Text(stringResource(R.string.logout)) }
            }
        }
    }
}

/** One monitor check: the result, the busy flag and the last background line are set as it goes. */
suspend fun check(
    prefs: Prefs,
    busy: MutableState<Boolean>,
    resultState: MutableState<MonitorResult?>,
    lastBg: MutableState<String>,
) {
    // runCatching turns a thrown failure into null, so busy is still cleared afterwards. The null
    // also replaces any earlier result, and the screen falls back to the idle headline and idle
    // endpoint text.
    busy.value = true
    resultState.value = runCatching { Monitor.run() }.getOrNull()
    // This is re-read after every check, so a time written by the background worker shows up here
    // within one loop cycle.
    lastBg.value = prefs.lastCheck
    busy.value = false
}

@Composable
private fun Kv(k: String, v: String, color: Color = C.text) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top) {
        // The key takes all remaining width through weight, which pushes the value to the end of
        // the row.
        Text(k, modifier = Modifier.weight(1f), color = C.muted, fontSize = 13.sp)
        Text(v, color = color, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun ParamRow(p: ParamCheck) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
        // A 10 dp box clipped with a 5 dp corner radius draws a circle; it is red when the param
        // is stale and green otherwise.
        Box(modifier = Modifier.size(10.dp).clip(RoundedCornerShape(5.dp))
            .background(if (p.stale) C.storm else C.ok))
        Spacer(Modifier.width(8.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(p.label, color = C.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(p.value, color = C.muted, fontSize = 11.sp)
        }
        Column(horizontalAlignment = Alignment.End) {
            // A null time shows an invalid-time label instead of an age, while the colour still
            // follows stale.
            Text(if (p.time == null) "زمان نامعتبر" else (Tm.span(p.ageMin) + " پیش"),
                color = if (p.stale) C.storm else C.ok, fontSize = 12.sp)
            Text(Tm.show(p.time), color = C.muted, fontSize = 10.sp)
        }
    }
}

@Composable
private fun EndpointRow(e: EndpointCheck) {
    // open belongs to each row, so expanding one endpoint does not affect the others; a tap
    // anywhere on the row toggles it.
    var open by remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxWidth().clickable { open = !open }.padding(vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(10.dp).clip(RoundedCornerShape(5.dp))
                .background(if (e.ok) C.ok else C.storm))
            Spacer(Modifier.width(8.dp))
            Text(e.name, modifier = Modifier.weight(1f), color = C.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // The size is bytes over 1024 with one decimal place. For example, ms 120 and bytes
            // 3584 give "120 ms · 3.5 KB" before the Fa calls. A failed endpoint shows only the
            // error word.
            Text(if (e.ok) Fa.ltr(Fa.digits("%d ms · %.1f KB".format(e.ms, e.bytes / 1024.0))) else "خطا",
                color = if (e.ok) C.muted else C.storm, fontSize = 12.sp)
        }
        // A failed endpoint with a null error still adds an empty text line.
        if (!e.ok) Text(e.error ?: "", color = C.storm, fontSize = 12.sp)
        if (open) {
            // The text direction is forced left-to-right, so URLs and raw payloads keep their
            // character order whatever the surrounding layout direction.
            Text(e.url, color = C.sky, fontSize = 11.sp, style = TextStyle(textDirection = TextDirection.Ltr))
            // Only the first 2500 characters of the raw body are shown, which keeps large payloads
            // from filling the list; a null body shows as an empty box.
            val raw = (e.raw ?: "").take(2500)
            Text(raw, modifier = Modifier.fillMaxWidth().padding(top = 4.dp).clip(RoundedCornerShape(8.dp))
                .background(C.night).padding(8.dp), color = C.text,
                fontSize = 11.sp, fontFamily = FontFamily.Monospace,
                style = TextStyle(textDirection = TextDirection.Ltr))
        }
    }
}
