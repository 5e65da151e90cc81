/*
 * refreshToken asks FCM for the token and stores it. doOnSuccess then compares the new token with
 * the stored one and emits it on the relay only when it differs. update runs that refresh in the
 * background and logs the outcome.
 */
package app.sdk.core.messaging.fcm

import app.config.RxSchedulers
import app.logging.Logger
import app.rx.ops.PublishRelay
import c.a.a.util.PreferenceStore
import io.reactivex.Observable
import io.reactivex.Single
import java.util.concurrent.Executor

/** The device's FCM token, kept in the store; [tokenChanges] tells of a new one. */
class FcmTokenStore(private val fcmServiceManager: FcmServiceManager, store: PreferenceStore) {
    /**
     * "" is the value before the first fetch.
     */
    private val storedToken = store.preference("fcm_token", "")
    private val changes = PublishRelay.create<String>()

    /** The last token fetched ("" before the first). */
    val token: String get() = storedToken.get()

    val tokenChanges: Observable<String> = changes

    /** Fetches the token from FCM and stores it; a token unlike the stored one goes to [tokenChanges]. */
    fun refreshToken(): Single<String> = Single.create<String> { emitter ->
        if (!fcmServiceManager.isFirebaseInitialized) {
            emitter.onError(IllegalStateException("Cannot get the FCM token, Firebase is not initialized"))
            return@create
        }
        // The executor runs the listener directly on the thread that completes the task.
        fcmServiceManager.service().token.addOnCompleteListener(Executor { it.run() }) { task ->
            val result = if (task.isSuccessful) task.result else null
            // An empty or null token is treated as failure. tryOnError does nothing once the
            // subscriber has disposed.
            if (result.isNullOrEmpty()) emitter.tryOnError(task.exception ?: IllegalStateException("FCM returned no token"))
            else emitter.onSuccess(result)
        }
    }.doOnSuccess { newToken ->
        val changed = newToken != storedToken.get()
        // The comparison is made before storing: with "a" stored, fetching "a" again stores it but
        // emits nothing.
        storedToken.set(newToken)
        if (changed) changes.accept(newToken)
    }

    /** Refreshes the token in the background (on FCM's token event). */
    fun update() {
        // Each call starts its own fetch on the IO scheduler, and errors are only logged.
        refreshToken().subscribeOn(RxSchedulers.ioScheduler).subscribe(
            { Logger.debug("FCM", "FCM token updated") },
            { Logger.errorWithThrowable("FCM", "Updating the FCM token failed", it) })
    }
}
