package ir.quarano.app.data

/** پارامترهای ساعتی فعالیت خورشیدی؛ null یعنی مقدار در خوراک نبود. */
data class Hourly(
    val datetime: String,
    val windSpeed: Double?,
    val f107: Double?,
    val kp: Double?,
    val bz: Double?,
    val bt: Double?,
    val dst: Double?,
    val radioBlackout: Double?,
    val sunspot: Double?,
    val xrayClass: String?,
    val flareProbC: Double?,
    val flareProbM: Double?,
    val flareProbX: Double?,
    val source: String?,
    val notes: String?,
)
