package ir.quarano.app.data

/** یک هشدار به زبانِ فارسی، به‌اضافهٔ متن انگلیسی. */
data class Alert(val id: String, val date: String, val text: String, val enText: String = "") {
    /** متن نمایشی در لحظه، بسته به زبانِ فعال. */
    val shown: String get() = if (L.en && enText.isNotBlank()) enText else text
}
