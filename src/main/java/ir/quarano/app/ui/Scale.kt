package ir.quarano.app.ui

/**
 * File-private: only declarations inside Scale.kt itself can use this type.
 */
private data class Scale(val letter: String, val title: String, val desc: String)
