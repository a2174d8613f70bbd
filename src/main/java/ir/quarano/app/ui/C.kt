/*
 * Defines a fixed palette of Compose colors, shared as read-only properties of a single object.
 */
package ir.quarano.app.ui

import androidx.compose.ui.graphics.Color

// ---- palette ----
object C {
    val night = Color(0xFF050E22)
    val deep = Color(0xFF091830)
    val panel = Color(0xFF0D2242)
    val line = Color(0xFF1B5082)
    val text = Color(0xFFE9ECF9)
    val muted = Color(0xFF9BB7D4)
    val sun = Color(0xFFFFC12E)
    val flare = Color(0xFFFF7A45)
    val ok = Color(0xFF20D98B)
    val storm = Color(0xFFFF5D6C)
    val sky = Color(0xFF13B6FF)
    val warn = Color(0xFFFFD166)
    val amber = Color(0xFFFFB23F)
    val gold = Color(0xFFE6B23A)
    val info = Color(0xFF7FC8FF)
    /**
     * Holds the same color value as storm, so the two compare equal.
     */
    val bad = Color(0xFFFF5D6C)
}
