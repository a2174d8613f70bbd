package ir.quarano.app.data

/** A validated update descriptor returned by appversion.aspx. */
data class UpdateInfo(
    val version: String,
    val url: String,
    val force: Boolean,
    val notes: String,
)
