/*
 * Firebase is started lazily: reading isFirebaseInitialized starts it if no app exists yet. When
 * the manifest disables FCM, no Firebase call is made at all. service() and senderId use the
 * default FirebaseApp, whose getInstance throws when no default app exists, so callers check
 * isFirebaseInitialized first.
 */
package app.sdk.core.messaging.fcm

import android.content.Context
import app.logging.Logger
import app.topic.AppManifest
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Starts Firebase for the SDK and gives its messaging service. FCM is off when the manifest
 * disables it or Firebase can't start (no Firebase settings in the app's resources).
 */
class FcmServiceManager(private val context: Context, private val appManifest: AppManifest) {

    /** True once Firebase runs; the first call starts it if nothing did yet. */
    val isFirebaseInitialized: Boolean
        get() = appManifest.fcmEnabled && (FirebaseApp.getApps(context).isNotEmpty() || initializeFirebase())

    fun initializeFirebase(): Boolean {
        if (!appManifest.fcmEnabled) return false
        return try {
            (FirebaseApp.initializeApp(context) != null).also {
                if (!it) Logger.warn("FCM", "Firebase could not be initialized, FCM settings are missing")
            }
        } catch (e: Exception) {
            Logger.errorWithThrowable("FCM", "Initializing Firebase failed", e)
            false
        }
    }

    fun service(): FirebaseMessaging = FirebaseMessaging.getInstance()

    /** The FCM sender id; upstream messages go to "<senderId>@fcm.googleapis.com". */
    val senderId: String get() = FirebaseApp.getInstance().options.gcmSenderId.orEmpty()
}
