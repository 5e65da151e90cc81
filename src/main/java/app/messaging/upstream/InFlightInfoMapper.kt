/*
 * Turns an in-flight message into a readable map of its id, type and in-flight time.
 */
package app.messaging.upstream

import c.a.a.util.Duration
import io.reactivex.functions.Function

class InFlightInfoMapper(private val messageTracker: UpstreamMessenger, private val timeSource: Duration) :
    Function<InFlightMessage, Map<String, Any>> {
    /**
     * The in-flight time is the messenger's resolved delay for this message, shown in hours.
     */
    override fun apply(it: InFlightMessage): Map<String, Any> =
        mapOf(
            "Id" to it.id,
            "Type" to it.message.type,
            "In-flight Time" to "${messageTracker.resolveDelay(timeSource, it).hours} hours"
        )
}
