/*
 * Consumer that writes a trace entry for a batch of timed-out in-flight messages, with the
 * messages attached.
 */
package app.messaging.upstream

import app.logging.Logger
import io.reactivex.functions.Consumer

object InFlightTimeoutLogger : Consumer<List<InFlightMessage>> {
    override fun accept(messages: List<InFlightMessage>) {
        // An empty batch is skipped, so no trace is written.
        if (messages.isNotEmpty()) {
            Logger.trace(
                "Messaging",
                "${messages.size} in-flight messages have timed out and will be " +
                    "sent again",
                "Messages" to messages
            )
        }
    }
}
