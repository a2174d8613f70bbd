package ir.quarano.app.ui

import java.time.ZonedDateTime

// ---- satellite image frame ----
data class Frame(val url: String, val time: ZonedDateTime)
