/*
 * Starts the Compose screen: reads the open_admin extra set by notification taps, initialises L,
 * then renders MainContent inside SpaceTheme, driven by a remembered language state.
 */
package ir.quarano.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import ir.quarano.app.data.L
import ir.quarano.app.ui.SpaceTheme

class MainActivity : ComponentActivity() {
    val vm: HomeViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing intent or missing extra yields false.
        val openAdmin = intent?.getBooleanExtra("open_admin", false) == true
        // Runs before setContent, so L.en is set for the first composition.
        L.init(this)
        setContent {
            // زبان انتخاب‌شده؛ حالت تم از آن گرفته می‌شود.
            val en = remember { mutableStateOf(L.en) }
            SpaceTheme(!en.value) { MainContent(this, openAdmin, en) }
        }
    }
}
