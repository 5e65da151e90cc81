package co.brimevio.plus.messaging.fcm

/** FCM reported a send error without saying why. */
class FcmUnknownMessageSendException(message: String) : Exception(message)
