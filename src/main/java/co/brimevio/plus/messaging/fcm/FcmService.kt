/*
 * Passes Firebase Cloud Messaging callbacks into the app. Each callback looks up the
 * BrimevioComponent, takes its fcmContext, wraps the event in an action object and hands it to
 * runTask. If the component or its fcmContext is null, the event is silently dropped.
 * Deleted-message notices only log a warning.
 */
package co.brimevio.plus.messaging.fcm

import app.config.ComponentLocator
import app.di.BrimevioComponent
import app.logging.Logger
import app.messaging.fcm.MessageReceivedAction
import app.messaging.fcm.ParcelAckAction
import app.messaging.fcm.SendFailureAction
import app.messaging.fcm.TokenUpdateAction
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import utils.async.runTask

class FcmService : FirebaseMessagingService() {
    fun getBrimevioComponent(): BrimevioComponent? {
        return ComponentLocator.getComponent(BrimevioComponent::class.java)
    }

    override fun onNewToken(token: String) {
        getBrimevioComponent()
            ?.fcmContext
            ?.let { TokenUpdateAction(it, token) }
            ?.also { runTask(it) }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Only messages whose courier is "brimevio" are handled
        getBrimevioComponent()
            ?.fcmContext
            ?.let {
                // The courier match ignores case, and a missing courier key counts as no match. So
                // "Brimevio" is handled, while a message without "courier" produces no action.
                if (remoteMessage.data["courier"]?.toLowerCase()?.equals("brimevio") == true)
                    MessageReceivedAction(it, remoteMessage)
                else null
            }
            ?.also { runTask(it) }
    }

    override fun onMessageSent(messageId: String) {
        getBrimevioComponent()
            ?.fcmContext
            ?.let { ParcelAckAction(it, messageId) }
            ?.also { runTask(it) }
    }

    override fun onSendError(messageId: String, e: Exception) {
        getBrimevioComponent()
            ?.fcmContext
            ?.let { SendFailureAction(it, messageId, e) }
            ?.also { runTask(it) }
    }

    override fun onDeletedMessages() {
        getBrimevioComponent()
            ?.fcmContext
            ?.let { Logger.warn("Messaging", "FCM deleted pending downstream messages") }
    }
}
