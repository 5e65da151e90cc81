package app.di

import app.messaging.fcm.FcmContext
import app.sdk.core.UserTracker

/**
 * The core component as registered in ComponentLocator, with what FcmService and the tag
 * updater use.
 */
class BrimevioComponent(val core: CoreComponent) {
    /** Token store and FCM messaging for the FCM callbacks. */
    val fcmContext: FcmContext get() = core.getFcmContext()

    fun userTracker(): UserTracker = core.getUserTracker()
}
