/*
 * Turns a batch of backoff delays into one rescheduled send through the messenger, so several
 * failures close together lead to a single send.
 */
package app.messaging

import app.logging.Logger
import app.messaging.upstream.UpstreamMessenger
import c.a.a.util.Duration
import java.util.concurrent.TimeUnit

/**
 * Sends failed parcels again: gets the backoff delays (seconds) gathered by the debouncer and
 * schedules one send after the shortest ([delaySeconds] if none).
 */
class ParcelRetry(private val messenger: UpstreamMessenger, private val delaySeconds: Long) : (List<Long>) -> Unit {
    override fun invoke(delays: List<Long>) {
        // The shortest delay wins: delays 8, 4 and 16 give a send after 4 seconds. An empty list
        // uses [delaySeconds].
        val delay = delays.minOrNull() ?: delaySeconds
        Logger.debug("Messaging", "Retrying failed parcels", "Delay Seconds" to delay, "Failures" to delays.size)
        messenger.scheduleSend(Duration(delay, TimeUnit.SECONDS))
    }
}
