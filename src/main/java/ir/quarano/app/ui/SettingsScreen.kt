/*
 * Builds the settings screen: a language picker, a master storm-alert switch, one switch per alert
 * scale, and a status line with the app version. Prefs is created once and seeds the local state,
 * and every later change writes to both the state and Prefs. Space-weather levels are fetched once
 * when the screen opens. Turning the master switch on may first go through the Android 13
 * notification-permission launcher, and every path ends in enableNotifications(), which starts
 * or stops StormWorker. The master switch is NotificationSettingItem's card.
 */
package ir.quarano.app.ui

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ir.quarano.app.StormWorker
import ir.quarano.app.data.Prefs
import ir.quarano.app.data.StormLevels
import ir.quarano.app.data.Storms
import ir.quarano.app.data.tr

// Scales the user can choose alerts for; rebuilt on each read so the texts follow the current language
val SCALES: List<Scale>
    get() = listOf(
        Scale("R", tr("طوفان رادیویی (R)", "Radio blackout (R)"),
            tr("شراره‌های اشعه ایکس از کلاس M1 به بالا — اختلال در ارتباطات رادیویی",
               "X-ray flares of class M1 or above — radio communication disruption")),
        Scale("G", tr("طوفان ژئومغناطیسی (G)", "Geomagnetic storm (G)"),
            tr("شاخص Kp از ۵ به بالا — اثر بر برق، GPS و شفق قطبی",
               "Kp index 5 or above — effects on power grids, GPS and aurora")),
        Scale("S", tr("طوفان تابشی (S)", "Solar radiation storm (S)"),
            tr("پروتون‌های پرانرژی از ۱۰ pfu به بالا — اثر بر ماهواره‌ها",
               "Energetic protons of 10 pfu or above — effects on satellites")),
    )

/**
 * The only path that switches storm alerts on or off. It updates the state and Prefs first. When
 * turning on, it hands the already fetched levels to StormWorker.notifyIfRaised (skipped while now
 * is null) and then schedules the worker; when turning off, it cancels the worker.
 */
fun enableNotifications(prefs: Prefs, ctx: Context, on: MutableState<Boolean>, now: MutableState<StormLevels?>, v: Boolean) {
    on.value = v; prefs.stormNotify = v
    if (v) {
        now.value?.let { StormWorker.notifyIfRaised(ctx, prefs, it) }
        StormWorker.schedule(ctx)
    } else StormWorker.cancel(ctx)
}

@Composable
fun SettingsScreen(onLanguage: (Boolean) -> Unit = {}) {
    val ctx = LocalContext.current
    // remember keeps a single Prefs across recompositions, so on and scaleOn read their starting
    // values from it only once.
    val prefs = remember { Prefs(ctx) }
    val on = remember { mutableStateOf(prefs.stormNotify) }
    // which scales notify this user
    val scaleOn = remember {
        mutableStateMapOf<String, Boolean>().apply {
            SCALES.forEach { this[it.letter] = prefs.scaleOn(it.letter) }
        }
    }
    // Stays null until the fetch finishes, and stays null if the fetch throws.
    val now = remember { mutableStateOf<StormLevels?>(null) }
    val denied = remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once each time the screen enters composition. runCatching turns
    // any failure into null, and enableNotifications() then skips the immediate check.
    LaunchedEffect(Unit) { now.value = runCatching { Storms.fetch() }.getOrNull() }

    // A refusal sets denied and leaves on unchanged, so the switch stays off. A grant clears
    // denied and turns alerts on.
    val perm = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> denied.value = !granted; if (granted) enableNotifications(prefs, ctx, on, now, true) }

    val switchColors = SwitchDefaults.colors(checkedThumbColor = C.night, checkedTrackColor = C.sun)

    LazyColumn(
        contentPadding = PaddingValues(14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(tr("زبان", "Language"), Modifier.weight(1f))
                // true selects Persian and false selects English; this screen does not store the
                // choice itself.
                TextButton(onClick = { onLanguage(true) }) { Text("فارسی") }
                TextButton(onClick = { onLanguage(false) }) { Text("English") }
            }
        }
        item { NotificationSettingItem(ctx, perm, prefs, switchColors, on, now, denied)(this) }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SCALES.forEach { s ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(s.title)
                            Text(s.desc)
                        }
                        // These switches are greyed out while alerts are off but keep their stored
                        // values. A missing key reads as off because of the == true check.
                        Switch(checked = scaleOn[s.letter] == true, enabled = on.value, colors = switchColors,
                            onCheckedChange = { v ->
                                prefs.setScaleOn(s.letter, v); scaleOn[s.letter] = v
                            })
                    }
                }
            }
        }
        item {
            Column {
                Text(if (on.value) tr("هشدارها فعال است", "Alerts are on") else tr("هشدارها خاموش است", "Alerts are off"))
                // versionName can be null, in which case an empty line is shown.
                Text(ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "")
            }
        }
    }
}
