/*
 * Handles a failed send reported for one parcel id, acting on the stored messages that are Sending
 * under that id. A size error either disposes of a parcel that is down to one message, or splits
 * the matched messages between two new queued parcels and schedules a flush. Any other error marks
 * each message failed for FCM, requeues it without a parcel, and schedules a retry with
 * exponential backoff. Every path ends by emitting ParcelSendFailed on the relay, which makes the
 * sendParcel call waiting on this id fail with ParcelSendingException.
 */
package app.messaging.fcm

import app.messaging.upstream.FlushTask
import app.messaging.upstream.ParcelFailureReporter
import app.messaging.ParcelRetry
import app.messaging.upstream.SplitParcelsReporter
import c.a.a.util.Debouncer
import c.a.a.util.RandomUtils
import app.logging.Logger
import co.brimevio.plus.messaging.ParcelSendingException
import co.brimevio.plus.messaging.ParcelTooBigException
import co.brimevio.plus.messaging.UpstreamMessageState
import co.brimevio.plus.messaging.fcm.FcmUnknownMessageSendException
import com.google.firebase.messaging.SendException
import common.time.milliseconds
import common.time.minutes
import kotlin.math.ceil
import kotlin.math.pow

internal class SendFailureAction(
        private val owner: FcmContext,
        private val parcelId: String,
        private val cause: Exception?
) : Function0<Unit> {
    override fun invoke() {
        val courier = owner.fcmMessaging
        val messenger = courier.postOffice
        // A null cause becomes an unknown-send exception, so the logs and the relay event always
        // carry an error.
        val exception = cause ?: FcmUnknownMessageSendException("Sending message failed for unknown reason")
        // Only a SendException with ERROR_SIZE counts as too big; every other error, including a
        // null cause, takes the requeue-and-backoff branch.
        val sendError = if (exception is SendException && exception.errorCode == SendException.ERROR_SIZE) {
            // Error code 2 is reported for messages that are too big to send
            ParcelTooBigException("FCM message is too big, unable to send", exception)
        } else {
            exception
        }


        val messages = messenger.messageStore.all()
        // Messages that have already moved out of Sending, or that are Sending under another
        // parcel, are left alone.
        val parcelMessages = messages
                .filter { it.state is UpstreamMessageState.Sending }
                .filter { (it.state as UpstreamMessageState.Sending).parcelId == parcelId }

        // Special retry behaviors for different exception types
        // The original message count is stored in hex after the '#' of the parcel id
        val parcelSizeStr = parcelId.split("#")
        // Stays -1 when the id has no part after '#' or that part is not valid hex; for example,
        // "ab#1a" gives 26.
        var originalParcelSize = -1
        if (parcelSizeStr.size >= 2) {
            originalParcelSize = parcelSizeStr[1].toIntOrNull(16) ?: -1
        }
        if (sendError is ParcelTooBigException) {
            // A positive count from the id wins; otherwise the number of matched messages is used,
            // so with no count, one matched message still reaches the give-up case.
            val fallbackMsgSize = if (originalParcelSize > 0) originalParcelSize else parcelMessages.size
            // Parcel is too big. Divide in to two parcels and retry.
            // If the parcel is a one-message parcel that is too big there is no way to
            // rebuild it smaller, so we have to give up and report
            if (parcelMessages.isNotEmpty() && fallbackMsgSize == 1) {
                val logEntry = Logger.newErrorEntry().apply {
                    setThrowable(ParcelSendingException("Parcel is too big for courier " +
                            "FCM but cannot be split any further", sendError))
                    addTags("Messaging")
                    putData("Courier", "FCM")
                    putData("Parcel Id", parcelId)
                    putData("Original Message Count", originalParcelSize)
                    putData("Message Type", parcelMessages[0].message.type)
                    putData("Message Size", parcelMessages[0].size)
                }
                Logger.log(logEntry)

                // The single oversized message is disposed of rather than requeued.
                parcelMessages.forEach { it.dispose() }
            } else {
                // With no matches, including an id count of 1 with nothing Sending, the split
                // below moves nothing but still logs and schedules the flush.
                if (parcelMessages.isEmpty()) {
                    Logger.errorThrowableOnly(
                            "Messaging",
                            ParcelSendingException("Parcel is too big error received for parcel that does not exist",
                                    sendError),
                            "Original Message Count" to originalParcelSize
                    )
                }

                // Both halves share one random five-character prefix with -1 and -2 suffixes; no
                // hex count is appended, so a later size failure on a half relies on its matched
                // message count.
                val splitParcelPrefix = RandomUtils.randomString(5)
                val firstState = UpstreamMessageState.Queued(parcelId = "$splitParcelPrefix-1")
                val secondState = UpstreamMessageState.Queued(parcelId = "$splitParcelPrefix-2")

                // Make new parcel ids to split the parcel in two
                val midPoint = ceil((parcelMessages.size / 2.toDouble()))
                // Indexes below the rounded-up midpoint go to the first parcel. For example, 5
                // messages give a midPoint of 3.0, so indexes 0 to 2 go to -1 and indexes 3 to 4
                // go to -2; a single message goes only to -1.
                parcelMessages.forEachIndexed { i: Int, upstreamMessage ->
                    val state = if (i < midPoint) firstState else secondState
                    upstreamMessage.transition(state)
                }

                val logEntry = Logger.newDebugEntry().apply {
                    setMessage("Splitting large parcel in to two smaller parcels")
                    addTags("Messaging")
                    putData("Original Parcel Id", parcelId)
                    putData("Message Count", parcelMessages.size)
                    putData("Original Message Count", originalParcelSize)
                    aggregateOverDuration(
                            "parcel-split",
                            500L.milliseconds(),
                            SplitParcelsReporter)
                }
                Logger.log(logEntry)

                // The key is fixed, so splits of different parcels within the one-minute window
                // are debounced together into one flush of the post office.
                Debouncer.debounceAction(
                        "parcel-too-big-retry",
                        1L.minutes(),
                        FlushTask(courier.postOffice)
                )
            }
        } else {
            val logEntry = Logger.newWarnEntry().apply {
                setMessage("Parcel sending failed with FCM")
                addTags("Messaging")
                setThrowable(sendError)
                putData("Id", parcelId)
                putData("Message Count", parcelMessages.size)
                putData("Original Message Count", originalParcelSize)
                // The key includes the hash of the error message, so different messages are
                // aggregated separately; a null message puts "null" into the key.
                aggregateOverDuration(
                        "send-fail-FCM-${sendError.message?.hashCode()}",
                        500L.milliseconds(),
                        ParcelFailureReporter("FCM"))
            }
            Logger.log(logEntry)

            // Each message is requeued with a null parcel id, which detaches it from the failed
            // parcel.
            val queuedState = UpstreamMessageState.Queued(parcelId = null)
            // The delay below reads sendAttempts only after markFailed has run on every message.
            parcelMessages.forEach { upMsg ->
                upMsg.markFailed("FCM")
                upMsg.transition(queuedState)
            }

            // Exponential backoff based on the number of failed attempts: 4, 8, 16, 32, 64...
            val delaySeconds = parcelMessages.map { (2.0).pow((it.sendAttempts["FCM"] ?: 0) + 2).toLong() }.minOrNull() ?: 4L
            // The smallest delay among the messages is used. For example, attempts of 0, 1 and 3
            // give 4, 8 and 32 seconds, so 4 is used; a missing count counts as 0, and no messages
            // also gives 4.
            Debouncer.debounceValue(
                    "parcel-fail-retry",
                    delaySeconds,
                    1L.minutes(),
                    ParcelRetry(messenger, delaySeconds)
            )
        }
        // This is emitted on the dispose, split and requeue paths alike.
        owner.fcmMessaging.messageRelay.accept(ParcelSendFailed(parcelId, sendError))
    }
}
