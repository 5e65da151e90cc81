/*
 * Acts as an RxJava Consumer that, for each in-flight message in a received list, logs its id,
 * type and a time value under the "Messaging" tag, then disposes it.
 */
package app.messaging.upstream

import app.logging.Logger
import c.a.a.util.Duration
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit

/**
 * Logs and disposes upstream messages that have expired.
 */
internal object ExpiredMessageDisposer : Consumer<List<InFlightMessage>> {
    override fun accept(messages: List<InFlightMessage>) {
        messages.map {
            // An empty list logs nothing and disposes nothing.
            Logger.info("Messaging",
                "Upstream message has expired, disposing message",
                "Id" to it.id,
                "Type" to it.message.type,
                "Time In Store" to Duration(System.currentTimeMillis(), TimeUnit.MILLISECONDS) - it.message.timeInStore
            )
            it.dispose()
        }
    }
}
