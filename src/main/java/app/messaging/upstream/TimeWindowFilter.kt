/*
 * Passes messages whose age, timeBase minus the message's time, has reached their own timeout, or
 * fallbackTime when they have none.
 */
package app.messaging.upstream

import c.a.a.util.Duration
import io.reactivex.functions.Predicate

class TimeWindowFilter(
    private val timeBase: Duration,
    private val fallbackTime: Duration
) : Predicate<InFlightMessage> {

    override fun test(it: InFlightMessage): Boolean =
        timeBase - it.message.timeSource >= (it.timeout ?: fallbackTime)
}
