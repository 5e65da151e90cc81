/*
 * Reacts to an FCM token event: a null token is only logged as an error; otherwise the event is
 * traced and the token store's update() runs without being passed the token.
 */
package app.messaging.fcm

import app.logging.Logger

class TokenUpdateAction(private val owner: FcmContext, private val token: String?) : Function0<Unit> {
    override fun invoke() {
        if (token == null) {
            Logger.errorWithTags("FCM", "Messaging", "Received null token from Fcm")
        } else {
            Logger.trace("FCM", "FCM token update event received")
            owner.fcmTokenStore.update()
        }
    }
}
