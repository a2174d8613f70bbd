package ir.quarano.app.data

/** Per-aspect status (Sun / solar wind / Earth), each with a short note. */
data class SceneStatus(
    val sun: Level, val sunNote: String,
    val wind: Level, val windNote: String, val bzSouth: Boolean?,   // null = unknown
    val earth: Level, val earthNote: String,
)
