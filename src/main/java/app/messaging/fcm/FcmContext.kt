package app.messaging.fcm

/**
 * Bundles the token store and the messaging object that the FCM actions read from.
 */
class FcmContext(
        val fcmTokenStore: FcmTokenStore,
        val fcmMessaging: FcmMessaging
)
