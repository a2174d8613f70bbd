/*
 * Builds the app's root screen. On first composition it looks for an update and, if the result is
 * newer than the installed version, shows only the update screen unless the user deferred a
 * non-forced one. Otherwise it lays out a top bar, the selected tab's content and a bottom
 * navigation bar. Admin access is kept both in Prefs and in local state: long-pressing the top bar
 * opens the admin tab when unlocked, or a password dialog when not, and logging out clears the
 * stored flags and stops MonitorWorker.
 */
package ir.quarano.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.LayoutDirection
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ir.quarano.app.HomeViewModel
import ir.quarano.app.MonitorWorker
import ir.quarano.app.data.AdminConfig
import ir.quarano.app.data.Prefs
import ir.quarano.app.data.UpdateInfo
import ir.quarano.app.data.Updater

@Composable
fun AppRoot(vm: HomeViewModel, openAdmin: Boolean, onLanguage: (Boolean) -> Unit = {}) {
    val context = LocalContext.current
    val prefs = remember { Prefs(context) }
    // Local copy of prefs.adminUnlocked so the nav bar and long-press action recompose on change;
    // login and logout write both, so they stay in step.
    var admin by remember { mutableStateOf(prefs.adminUnlocked) }
    // Saveable, so the chosen tab survives configuration changes; openAdmin lands on ADMIN only
    // when the stored unlock flag is already set, otherwise HOME.
    var tab by rememberSaveable {
        mutableStateOf(if (openAdmin && prefs.adminUnlocked) Tab.ADMIN else Tab.HOME)
    }
    var showLogin by remember { mutableStateOf(false) }
    val state by vm.state.collectAsStateWithLifecycle()

    // بررسی نسخهٔ جدید؛ آپدیت اجباری گزینهٔ «بعداً» ندارد.
    var update by remember { mutableStateOf<UpdateInfo?>(null) }
    // Saveable so a deferred optional update stays hidden after recreation, while update itself is
    // fetched again.
    var later by rememberSaveable { mutableStateOf(false) }
    // Keyed on Unit, so it runs once while AppRoot stays in composition; any thrown error, and any
    // version not newer than the installed one, leaves update null and the normal UI showing.
    LaunchedEffect(Unit) {
        update = runCatching { Updater.check() }.getOrNull()?.takeIf {
            Updater.isNewer(it.version, installedVersion(context))
        }
    }
    update?.let { u ->
        if (u.force || !later) {
            Box(
                Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding(),
            ) {
                // A null callback gives UpdateScreen no way to defer, which is how a forced update
                // blocks the app.
                UpdateScreen(u, if (u.force) null else ({ later = true }))
            }
            // Returning early skips the main layout and the login dialog entirely.
            return
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(C.night)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        TopBar(
            loading = state.loading,
            onRefresh = vm::refresh,
            onLongPress = { if (admin) tab = Tab.ADMIN else showLogin = true },
        )

        // Weight 1 gives the content all height left between the top bar and the navigation bar.
        Box(Modifier.weight(1f)) {
            when (tab) {
                Tab.HOME -> HomeScreen(vm)
                Tab.MESSAGE -> MessageScreen()
                Tab.ABOUT -> AboutScreen()
                Tab.SETTINGS -> SettingsScreen(onLanguage = onLanguage)
                // The admin screen is always laid out right-to-left, whatever direction the rest
                // of the app uses.
                Tab.ADMIN -> CompositionLocalProvider(
                    LocalLayoutDirection provides LayoutDirection.Rtl,
                ) {
                    // Logout resets tab to HOME so the admin screen and its nav item disappear
                    // together.
                    AdminScreen(onLogout = {
                        prefs.adminUnlocked = false
                        prefs.notifyEnabled = false
                        MonitorWorker.cancel(context)
                        admin = false
                        tab = Tab.HOME
                    })
                }
            }
        }

        NavigationBar(containerColor = C.deep) {
            val colors = NavigationBarItemDefaults.colors(
                selectedTextColor = C.sun,
                indicatorColor = C.panel,
                unselectedTextColor = C.muted,
            )

            // Local helper so every item shares the same colors and marks itself selected by
            // comparing with the current tab.
            @Composable
            fun item(t: Tab, icon: @Composable () -> Unit, label: @Composable () -> Unit) {
                NavigationBarItem(
                    selected = tab == t,
                    onClick = { tab = t },
                    icon = icon,
                    label = label,
                    colors = colors,
                )
            }
            // خانه، پیام، درباره، تنظیمات؛ زبانهٔ مدیر فقط پس از ورود.
            item(Tab.HOME, { Text("🏠") }, { Text("خانه") })
            item(Tab.MESSAGE, { Text("✉") }, { Text("پیام") })
            item(Tab.ABOUT, { Text("ℹ") }, { Text("درباره") })
            item(Tab.SETTINGS, { Text("⚙") }, { Text("تنظیمات") })
            // The admin item is added only while unlocked.
            if (admin) item(Tab.ADMIN, { Text("🔒") }, { Text("مدیر") })
        }
    }

    if (showLogin) {
        // onSubmit returns whether the password passed AdminConfig.check; on success it unlocks,
        // switches tabs and closes the dialog.
        LoginDialog(
            onDismiss = { showLogin = false },
            onSubmit = { pass ->
                if (AdminConfig.check(pass)) {
                    prefs.adminUnlocked = true
                    admin = true
                    tab = Tab.ADMIN
                    showLogin = false
                    true
                } else false
            },
        )
    }
}

@Composable
private fun LoginDialog(onDismiss: () -> Unit, onSubmit: (String) -> Boolean) {
    // Plain remember: the dialog leaves composition when closed, so each opening starts with an
    // empty password and no error.
    var pass by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { wrong = !onSubmit(pass) }) { Text("ورود") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("لغو") }
        },
        title = { Text("ورود مدیر") },
        text = {
            OutlinedTextField(
                value = pass,
                onValueChange = {
                    pass = it
                    wrong = false
                },
                label = { Text("رمز عبور") },
                singleLine = true,
                isError = wrong,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                supportingText = {
                    if (wrong) Text("رمز اشتباه است", color = C.bad)
                },
            )
        },
        containerColor = C.panel,
    )
}
