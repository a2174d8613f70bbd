package ir.quarano.app.data

/** A monitor problem: code keys it (e.g. "down:hourly", "stale:all"), message is shown. */
data class Problem(val code: String, val message: String)
