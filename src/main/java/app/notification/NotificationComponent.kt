/*
 * Ties the notification feature together. [initialize] builds the component and registers
 * [onMessage] for downstream notification messages; onMessage builds a notification in steps, with
 * retries, and posts it on the main thread. Clicks and dismissals arrive later as intents in
 * [handleInteraction], which records them through the interaction tracker and runs the chosen
 * action. Popups and downloads for actions are started from here, and the helpers share one
 * storage for settings, error counts and interaction state.
 */
package app.notification

import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import app.sdk.core.base.SdkConfig
import app.config.ComponentLocator
import app.config.MoshiProvider
import app.config.RxSchedulers
import app.di.CoreComponent
import app.logging.Logger
import app.messaging.upstream.UpstreamMessenger
import app.notification.actions.Action
import c.a.a.util.PreferenceStore
import co.brimevio.plus.notification.NotificationBuildException
import co.brimevio.plus.notification.NotificationInteractionException
import co.brimevio.plus.notification.NotificationPopupActivity
import co.brimevio.plus.notification.actions.DialogAction
import co.brimevio.plus.notification.messages.downstream.NotificationMessage
import co.brimevio.plus.notification.messages.downstream.NotificationMessageJsonAdapter
import co.brimevio.plus.notification.utils.ImageDownloader
import io.reactivex.Completable
import io.reactivex.Single
import notification.adapter.ComponentTask
import notification.adapter.NotificationData

/**
 * Owns notifications: builds and posts a [NotificationMessage], runs the action of a click and
 * records clicks and dismissals. Registered in ComponentLocator at SDK start ([initialize]).
 */
class NotificationComponent(
    val context: Context,
    val moshi: MoshiProvider,
    val brimevioConfig: SdkConfig,
    storage: PreferenceStore,
    postOffice: UpstreamMessenger
) {
    val notificationSettings = NotificationSettings(storage)
    val errorTracker = NotificationErrorTracker(brimevioConfig, storage, moshi)
    val imageDownloader = ImageDownloader(context)
    val interactionTracker = InteractionTracker(postOffice, notificationSettings, storage)

    /**
     * A new adapter is created on each access.
     */
    val messageAdapter get() = NotificationMessageJsonAdapter(moshi.moshi)
    val actionAdapter get() = moshi.moshi.adapter(Action::class.java)

    /**
     * Looked up on each access.
     */
    private val notificationManager
        get() = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** The handler of downstream notification messages: builds and posts, logging failures. */
    fun onMessage(message: NotificationMessage) {
        // Fire and forget: the result is only logged.
        showNotification(message).subscribe(
            { Logger.info("Notification", "Notification posted", "Message Id" to message.messageId) },
            { Logger.errorWithThrowable("Notification", "Notification not shown", it, "Message Id" to message.messageId) }
        )
    }

    /**
     * Builds the notification (each try with a fresh builder, so a step over its attempt limit
     * falls back or is skipped) and posts it under [notificationId]. Completes without posting when
     * notifications are off.
     */
    fun showNotification(message: NotificationMessage): Completable {
        // Checked when showNotification is called, not when the Completable is subscribed. The
        // returned Completable only logs.
        if (!notificationSettings.notificationsEnabled) {
            return Completable.fromAction {
                Logger.info("Notification", "Notifications are disabled, message dropped", "Message Id" to message.messageId)
            }
        }
        // defer runs buildNotification per subscription, so each retry gets a fresh builder. The
        // retry count starts at 1, so there are up to 7 tries in all. Only
        // NotificationBuildException is retried; any other error ends the build at once.
        return Single.defer { buildNotification(message) }
            .subscribeOn(RxSchedulers.ioScheduler)
            .retry { attempts, error -> attempts < MAX_BUILD_ATTEMPTS && error is NotificationBuildException }
            .observeOn(RxSchedulers.mainScheduler)
            .doOnSuccess { notification ->
                notificationManager.notify(notificationId(message), notification)
                // Recorded only after notify, on the main thread.
                interactionTracker.onNotificationPublished(message)
            }
            .ignoreElement()
    }

    fun buildNotification(message: NotificationMessage): Single<Notification> {
        // A new builder is made for each try. Its steps run in sequence on it, and
        // SkippedStepsLogger runs only when every step succeeds.
        val builder = NotificationBuilder(
            message, context, notificationSettings, errorTracker, imageDownloader, brimevioConfig, moshi
        )
        return Single.fromCallable(NotificationBuilder.NewBuilderCallable(builder))
            .flatMap(NotificationBuilder.ApplyStepsFunction(builder))
            .flatMap(NotificationBuilder.FinalizeStep(builder))
            .flatMap(NotificationBuilder.SoundDownloadStep(builder))
            .doOnSuccess(NotificationBuilder.SkippedStepsLogger(builder))
    }

    /**
     * The same message id gives the same notification id, so reposting a message replaces its
     * notification.
     */
    fun notificationId(message: NotificationMessage) = message.messageId.hashCode()

    fun cancelNotification(message: NotificationMessage) =
        notificationManager.cancel(notificationId(message))

    /** Prepares and then runs [action] of [message]. */
    fun runAction(action: Action, message: NotificationMessage): Completable {
        // prepare must complete before the task is called; an error in prepare skips the action.
        val data = NotificationData(message, context, moshi)
        return action.prepare(data).andThen(Completable.fromCallable(ComponentTask<Unit>(action, data)))
    }

    /**
     * Handles an intent of NotificationActionService: "clicked" (content or button_id) runs the
     * action and records the click, "dismissed" records the dismissal. Blocks until the action ran.
     */
    fun handleInteraction(intent: Intent) {
        // An absent extra, or JSON that reads as null, ends handling with
        // NotificationInteractionException.
        val message = intent.getStringExtra("notification")?.let { messageAdapter.fromJson(it) }
            ?: throw NotificationInteractionException("Notification intent carries no message")
        // A missing response_action falls into the else branch and is reported as 'null'.
        when (val response = intent.getStringExtra("response_action")) {
            "clicked" -> {
                val buttonId = intent.getStringExtra("button_id")
                // An action extra overrides the message's own action.
                val action = intent.getStringExtra("action")?.let { actionAdapter.fromJson(it) } ?: message.action
                // Only the content click cancels itself (auto cancel); a button click closes it here.
                if (buttonId != null) cancelNotification(message)
                // The click is recorded before the action runs, so it counts even when the action
                // fails.
                interactionTracker.onNotificationClicked(message, buttonId)
                // blockingAwait rethrows the action's error to the caller.
                runAction(action, message).blockingAwait()
            }
            "dismissed" -> interactionTracker.onNotificationDismissed(message)
            else -> throw NotificationInteractionException("Unknown notification response '$response'")
        }
    }

    fun showWebView(url: String) = startPopup(
        Intent(context, NotificationPopupActivity::class.java).putExtra(NotificationPopupActivity.EXTRA_URL, url)
    )

    fun showDialog(action: DialogAction, message: NotificationMessage) = startPopup(
        Intent(context, NotificationPopupActivity::class.java)
            .putExtra(NotificationPopupActivity.EXTRA_DIALOG, actionAdapter.toJson(action))
            .putExtra(NotificationPopupActivity.EXTRA_MESSAGE, messageAdapter.toJson(message))
    )

    /**
     * NEW_TASK is required because the context may not be an Activity.
     */
    private fun startPopup(intent: Intent) =
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

    /** Queues [url] in the system download manager, saved as [fileName] in the app's downloads. */
    fun downloadFile(url: String, fileName: String, title: String): Long {
        // The system notification stays visible and notifies when the download completes. The file
        // lands in the app's external downloads directory.
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(title)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName)
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The returned id identifies the download in DownloadManager.
        return manager.enqueue(request)
    }

    companion object {
        /** Tries of a build; one more than the largest default step limit (content, 6). */
        const val MAX_BUILD_ATTEMPTS = 7

        /**
         * Creates the component from the core graph, registers it in ComponentLocator and as the
         * handler of downstream notification messages.
         */
        fun initialize(core: CoreComponent): NotificationComponent {
            // Built from the core graph's shared objects.
            val component = NotificationComponent(
                core.getContext(), core.getMoshiProvider(), core.getSdkConfig(),
                core.getSharedStorage(), core.getPostOffice()
            )
            ComponentLocator.register(NotificationComponent::class.java, component)
            // A later registration for the same message type would replace this handler.
            core.getPostOffice().registerHandler(
                NotificationMessage.NotificationMessageRegistration(), component::onMessage
            )
            return component
        }
    }
}
