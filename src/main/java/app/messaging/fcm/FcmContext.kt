/*
 * Holds the token store and FCM messaging that the action classes read through their owner.
 */
package app.messaging.fcm

import app.sdk.core.messaging.fcm.FcmTokenStore

class FcmContext(
        val fcmTokenStore: FcmTokenStore,
        val fcmMessaging: FcmMessaging
)
