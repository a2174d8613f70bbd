package ir.quarano.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ir.quarano.app.data.L
import ir.quarano.app.data.Prefs
import ir.quarano.app.ui.AppRoot

/**
 * The app's screens. A language choice is stored for the next start and set at once: en drives
 * SpaceTheme's layout direction, whose change draws the whole UI again with the new texts.
 */
@Composable
fun MainContent(activity: MainActivity, openAdmin: Boolean, en: MutableState<Boolean>) {
    AppRoot(activity.vm, openAdmin, onLanguage = { fa ->
        Prefs(activity).lang = if (fa) "fa" else "en"
        L.en = !fa
        en.value = !fa
    })
}
