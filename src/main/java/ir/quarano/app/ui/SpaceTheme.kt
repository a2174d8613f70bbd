/*
 * Sets up the theme that every screen is drawn inside. MaterialTheme is the outermost layer, the
 * layout direction sits inside it, and Surface is innermost, so all content gets both the colours
 * and the direction.
 */
package ir.quarano.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

/** Dark theme from palette C; right-to-left for Persian, left-to-right for English. */
@Composable
fun SpaceTheme(rtl: Boolean, content: @Composable () -> Unit) {
    // Only these colour roles come from palette C; every other role keeps darkColorScheme's
    // default.
    val colors = darkColorScheme(
        primary = C.sun, onPrimary = C.night, secondary = C.sky,
        background = C.night, onBackground = C.text, surface = C.panel, onSurface = C.text,
        error = C.bad,
    )
    MaterialTheme(colorScheme = colors) {
        // When rtl flips, everything below recomposes with mirrored layout.
        CompositionLocalProvider(LocalLayoutDirection provides if (rtl) LayoutDirection.Rtl else LayoutDirection.Ltr) {
            // Surface paints the night background and sets the default text colour for any content
            // that sets none.
            Surface(color = C.night, contentColor = C.text, content = content)
        }
    }
}
