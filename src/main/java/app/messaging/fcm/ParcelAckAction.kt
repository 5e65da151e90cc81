/*
 * Handles a successful parcel send. It finds every stored message that is in the Sending state for
 * this parcel id, logs one debug entry, and marks each of those messages Sent over FCM. It then
 * emits ParcelSent on the messaging relay, which completes the sendParcel call that is waiting on
 * that id.
 */
package app.messaging.fcm

import app.messaging.upstream.ParcelsSentReporter
import app.logging.Logger
import co.brimevio.plus.messaging.UpstreamMessageState
import java.util.concurrent.TimeUnit

internal class ParcelAckAction(private val owner: FcmContext, private val parcelId: String) :
        Function0<Unit> {
    override fun invoke() {
        val messenger = owner.fcmMessaging.postOffice
        val messages = messenger.messageStore.all()
        // Only messages still Sending under this exact parcel id are touched; an unknown id
        // matches none, and the action still logs and emits.
        val parcelMessages = messages.filter {
            val state = it.state
            state is UpstreamMessageState.Sending && state.parcelId == parcelId
        }

        val logEntry = Logger.newDebugEntry().apply {
            setMessage("Parcel successfully sent")
            addTags("Messaging")
            putData("Id", parcelId)
            putData("Message Count", parcelMessages.size)
            aggregateOver("parcel-ack", 1L, TimeUnit.SECONDS, ParcelsSentReporter)
        }
        Logger.log(logEntry)

        val state = UpstreamMessageState.Sent(parcelId, "FCM")
        // Every matched message shares the same Sent state instance and is notified after its
        // state is set.
        parcelMessages.forEach { upMsg ->
            upMsg.state = state
            upMsg.onStateChanged()
        }

        // This is emitted last, so a waiting sendParcel completes only after the messages already
        // show as Sent.
        owner.fcmMessaging.messageRelay.accept(ParcelSent(parcelId))
    }
}
