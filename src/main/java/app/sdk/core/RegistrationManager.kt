/*
 * Decides whether the current FCM token must be sent upstream and sends a RegistrationMessage when
 * it must. The last registered token and the app version at that time are stored.
 * checkRegistration compares them with the given token and the installed version, registers with a
 * cause that names the difference, and always signals the lifecycle. watchTokenChanges feeds each
 * new token from FcmTokenStore into the same path.
 */
package app.sdk.core

import android.content.Context
import app.logging.Logger
import app.messaging.upstream.ParcelStatus
import app.messaging.upstream.UpstreamMessenger
import app.sdk.core.base.task.MessageQueue
import app.sdk.core.messaging.fcm.FcmTokenStore
import app.sdk.core.utils.GoalStore
import app.topic.TopicManager
import c.a.a.util.AppInfoProvider
import c.a.a.util.PreferenceStore
import c.a.a.util.ScreenSize
import co.brimevio.plus.BrimevioLifecycle
import co.brimevio.plus.messages.upstream.RegistrationMessage
import io.reactivex.disposables.Disposable
import java.util.Locale
import java.util.TimeZone

/**
 * Registers the FCM token upstream. A token already registered for the installed app version is
 * not sent again; either way the lifecycle's registration stage completes.
 */
class RegistrationManager(
    private val context: Context,
    private val postOffice: UpstreamMessenger,
    private val fcmTokenStore: FcmTokenStore,
    private val screenSize: ScreenSize,
    goalStore: GoalStore,
    private val lifecycle: BrimevioLifecycle,
    private val topicManager: TopicManager,
    messageQueue: MessageQueue,
    private val appInfo: AppInfoProvider,
    store: PreferenceStore
) {
    /**
     * The token and version of the last registration. Together they decide whether a later call
     * sends again.
     */
    private val registeredToken = store.preference("registered_token", "")
    private val registeredVersion = store.preference("registered_app_version", -1L)

    /**
     * A missing version code counts as -1, which is also the stored default. With no version code,
     * only the token decides.
     */
    private fun appVersion(): Long = appInfo.getVersionCode() ?: -1L

    /**
     * Stored token "abc" with version 12 and installed version 12 means "abc" is registered. After
     * an update to version 13 it is not.
     */
    fun isRegistered(token: String): Boolean =
        token.isNotEmpty() && token == registeredToken.get() && registeredVersion.get() == appVersion()

    /** Registers [token] if needed and marks registration complete. */
    @Synchronized
    fun checkRegistration(token: String) {
        // An empty token throws IllegalArgumentException before anything is sent or completed.
        require(token.isNotEmpty()) { "Cannot register without an FCM token" }
        // Synchronized, so two concurrent calls with the same new token send only once: the second
        // one sees the stored token.
        if (isRegistered(token)) {
            Logger.debug("Registration", "Already registered with this token")
        } else {
            register(token, registrationCause(token))
        }
        // Runs whether or not a message was sent, so the lifecycle's registration stage completes
        // either way.
        lifecycle.registrationComplete()
    }

    /**
     * Stored "" gives new_registration. Stored "abc" with token "xyz" gives token_change. The same
     * token means only the version differs, so app_update.
     */
    private fun registrationCause(token: String) = when {
        registeredToken.get().isEmpty() -> "new_registration"
        registeredToken.get() != token -> "token_change"
        else -> "app_update"
    }

    private fun register(token: String, cause: String) {
        val size = screenSize.getDisplaySize()
        postOffice.sendMessage(
            RegistrationMessage(
                fcmToken = token,
                cause = cause,
                brand = android.os.Build.BRAND,
                model = android.os.Build.MODEL,
                osVersion = android.os.Build.VERSION.SDK_INT.toString(),
                screenWidth = size.x,
                screenHeight = size.y,
                locale = Locale.getDefault().toString(),
                timeZone = TimeZone.getDefault().id,
                app = appInfo.getApplicationDetail(context.packageName),
                topics = topicManager.topics.toList()
            ), ParcelStatus.IMMEDIATE
        )
        // Stored right after the message is handed to the post office, so a repeat call with this
        // token returns early.
        registeredToken.set(token)
        registeredVersion.set(appVersion())
        Logger.info("Registration", "Registration sent", "Cause" to cause)
    }

    /** Registers again whenever FCM hands out a new token. */
    fun watchTokenChanges(): Disposable = fcmTokenStore.tokenChanges.subscribe(
        { token -> if (token.isNotEmpty()) checkRegistration(token) },
        { Logger.errorThrowableOnly("Registration", it) })
}
