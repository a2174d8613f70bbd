package ir.quarano.app.data

/**
 * نتیجهٔ تست یک منبع داده.
 */
data class EndpointCheck(
    val name: String,    // کوتاه، برای نمایش
    val url: String,
    val ok: Boolean,
    val ms: Long,        // زمان پاسخ
    val bytes: Int,      // حجم دریافتی
    val error: String?,  // اگر خطا، توضیح کوتاه
    val raw: String?     // متن خام پاسخ
)
