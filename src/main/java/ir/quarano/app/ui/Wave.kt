package ir.quarano.app.ui

import androidx.compose.ui.graphics.Color

/**
 * File-private data class; equality compares all five fields, including url.
 */
private data class Wave(val key: String, val label: String, val color: Color, val desc: String, val url: String)
