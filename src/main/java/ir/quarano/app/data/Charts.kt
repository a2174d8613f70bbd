package ir.quarano.app.data

/** سری‌های زمانی نمودارها؛ last آخرین نقطهٔ غیرتهی یک سری را می‌دهد. */
data class Charts(val series: Map<String, List<Double?>>) {
    /**
     * Returns null when the key is absent or its list is empty.
     */
    fun last(key: String) = series[key]?.lastOrNull { it != null }
}
