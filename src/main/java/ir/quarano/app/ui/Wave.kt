package ir.quarano.app.ui

import androidx.compose.ui.graphics.Color

/**
 * Data class; equality compares all five fields, including url.
 */
data class Wave(val key: String, val label: String, val color: Color, val desc: String, val url: String)
