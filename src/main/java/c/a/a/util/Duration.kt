/*
 * Holds a time span as an amount in a TimeUnit and converts it to millis, seconds, hours or days
 * through TimeUnit. Formatting, ordering, subtraction, equality, hashing and toString all work on
 * the millisecond value, so durations given in different units compare by that value.
 */
package c.a.a.util

import java.util.concurrent.TimeUnit

open class Duration(
    @JvmField val amount: Long,
    @JvmField val unit: TimeUnit
) {
    fun getMillis() = unit.toMillis(amount)
    fun getSeconds() = unit.toSeconds(amount)
    fun getHours() = unit.toHours(amount)
    fun getDays() = unit.toDays(amount)
    val millis: Long @JvmName("millisValue") get() = getMillis()
    val seconds: Long @JvmName("secondsValue") get() = getSeconds()
    val hours: Long @JvmName("hoursValue") get() = getHours()
    val days: Long @JvmName("daysValue") get() = getDays()

    /**
     * Splits the millisecond total into days, hours, minutes, seconds and milliseconds by repeated
     * division and remainder, adding only the nonzero parts. For example, 90061001 ms gives "1
     * days 1 hours 1 minutes 1 seconds 1 milliseconds". When there are no days, the text begins
     * with a space.
     */
    fun formatDuration() : String {
        val millis = getMillis()
        if (millis == 0L)
            return "0"
        var formatted = ""
        val days = millis / (1000 * 60 * 60 * 24)
        val daysRemainder = millis % (1000 * 60 * 60 * 24)
        if (days > 0)
            formatted += "$days days"
        val hours = daysRemainder / (1000 * 60 * 60)
        val hoursRemainder = daysRemainder % (1000 * 60 * 60)
        if (hours > 0)
            formatted += " $hours hours"
        val minutes = hoursRemainder / (1000 * 60)
        val minutesRemainder = hoursRemainder % (1000 * 60)
        if (minutes > 0)
            formatted += " $minutes minutes"
        val seconds = minutesRemainder / 1000
        val milliseconds = minutesRemainder % 1000
        if (seconds > 0)
            formatted += " $seconds seconds"
        if (milliseconds > 0)
            formatted += " $milliseconds milliseconds"

        return formatted
    }

    operator fun compareTo(other: Duration): Int {
        return when {
            getMillis() < other.getMillis() -> -1
            getMillis() == other.getMillis() -> 0
            else -> 1
        }
    }

    operator fun minus(other: Duration): Duration =
        Duration(getMillis() - other.getMillis(), TimeUnit.MILLISECONDS)

    /**
     * Two durations are equal when their millisecond values match, so Duration(1, SECONDS) equals
     * Duration(1000, MILLISECONDS); hashCode uses the same value to stay consistent.
     */
    override fun equals(other: Any?): Boolean {
        if(other !is Duration) return false
        return getMillis() == other.getMillis()
    }

    override fun hashCode(): Int = getMillis().hashCode()
    override fun toString() = getMillis().toString()
}
