/*
 * Holds an FcmServiceManager and defines the exception type used when a topic subscription fails.
 */
package co.brimevio.plus.messaging.fcm

import app.sdk.core.messaging.fcm.FcmServiceManager

class FcmTopicSubscriber(val fcmServiceManager: FcmServiceManager) {

    class FcmSubscriptionException(message: String, cause: Throwable?) :
        Exception(message, cause)
}
