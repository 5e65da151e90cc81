/*
 * Chains an FCM token refresh into a registration check with RxJava: the check runs on the emitted
 * token inside a Completable, so the caller sees a single completion or error. Both lateinit
 * fields must be set before perform, or it throws UninitializedPropertyAccessException.
 */
package co.brimevio.plus.tasks

import app.sdk.core.RegistrationManager
import app.sdk.core.messaging.fcm.FcmTokenStore
import io.reactivex.Completable

/**
 * Fetches the FCM token and registers it. Its fields are filled by
 * CoreComponent.injectRegistrationTask before it runs.
 */
class RegistrationTask {
    lateinit var fcmTokenStore: FcmTokenStore
    lateinit var registrationManager: RegistrationManager

    fun perform(): Completable = fcmTokenStore.refreshToken()
        .flatMapCompletable { token -> Completable.fromAction { registrationManager.checkRegistration(token) } }
}
