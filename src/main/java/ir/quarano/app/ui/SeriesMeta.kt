/*
 * Describes one series; its log, bars and zero flags all default to false.
 */
package ir.quarano.app.ui

import androidx.compose.ui.graphics.Color

data class SeriesMeta(
    val key: String,
    val title: String,
    val unit: String,
    val color: Color,
    val log: Boolean = false,
    val bars: Boolean = false,
    val zero: Boolean = false,
)
