package app.messaging.upstream

import app.logging.AnalyticsLogger
import c.a.a.util.Duration
import l.a.y.d_2
import java.util.concurrent.TimeUnit

/**
 * Logs and disposes upstream messages that have expired.
 */
internal object ExpiredMessageDisposer : d_2<List<InFlightMessage>> {
    /**
     * Each message gets its own log entry before it is disposed; an empty list logs and disposes
     * nothing.
     */
    override fun d(messages: List<InFlightMessage>) {
        messages.map {
            AnalyticsLogger.log("Messaging",
                "Upstream message has expired, disposing message",
                "Id" to it.id,
                "Type" to it.message.type,
                "Time In Store" to Duration(System.currentTimeMillis(), TimeUnit.MILLISECONDS) - it.message.timeInStore
            )
            // Disposal comes after logging, so the entry reads the message's fields first.
            it.dispose()
        }
    }
}
