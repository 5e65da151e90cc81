/*
 * Handles one received FCM message. It passes the message's data map and id to the post office's
 * downstream dispatcher and turns a partial parse failure into a warning.
 */
package app.messaging.fcm

import app.logging.Logger
import co.brimevio.plus.messaging.ParcelParseException
import com.google.firebase.messaging.RemoteMessage

/** Hands a parcel received from FCM to the post office's downstream handlers. */
class MessageReceivedAction(private val owner: FcmContext, private val remoteMessage: RemoteMessage) : () -> Unit {
    override fun invoke() {
        Logger.debug("Messaging", "Downstream parcel received", "Id" to remoteMessage.messageId)
        try {
            // Errors other than ParcelParseException are not caught here and reach the caller. A
            // parcel with no "t<type>" keys also ends up in the catch below.
            owner.fcmMessaging.fcmInboundCourier.postOffice.downstream.handle(remoteMessage.data, remoteMessage.messageId)
        } catch (e: ParcelParseException) {
            // The failing message was logged with its cause by the dispatcher.
            Logger.warn("Messaging", "Downstream parcel handled in part: ${e.message}", "Id" to remoteMessage.messageId)
        }
    }
}
