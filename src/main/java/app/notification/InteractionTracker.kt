/*
 * Records the life of each shown notification (published, clicked, dismissed) and reports each
 * step upstream and to the app's listener. Every handler takes the current time and updates a
 * persisted map of InteractionStats keyed by message id. It then sends a
 * NotificationInteractionMessage carrying the stored publish time and hands a listener callback to
 * the main scheduler. Clicks and dismissals read the entry made at publish time, so publishing
 * must come first for a message; when that entry is missing, the map is left unchanged and the
 * upstream message carries a null publish time. buildInfo turns a message into the
 * NotificationInfo passed to the listener.
 */
package app.notification

import android.util.Log
import app.ext.days
import app.ext.genActionHash
import app.messaging.upstream.UpstreamMessenger
import c.a.a.util.PreferenceStore
import app.config.RxSchedulers
import app.logging.Logger
import co.brimevio.plus.notification.InteractionStats
import co.brimevio.plus.notification.NotificationInteractionException
import co.brimevio.plus.notification.messages.downstream.NotificationMessage
import co.brimevio.plus.notification.messages.upstream.NotificationInteractionMessage

class InteractionTracker(private val postOffice: UpstreamMessenger,
                         private val notificationSettings: NotificationSettings,
                         brimevioStorage: PreferenceStore) {

    /**
     * The map is keyed by message id and is given STATS_EXPIRY, seven days.
     */
    private val interactionStats = brimevioStorage.createPersistedMap(
            "notification_interactions",
            InteractionStats::class.java, InteractionStats.Adapter(), STATS_EXPIRY
    )

    /**
     * A null result only means there is no entry for this id; it is logged as a warning tagged
     * with the id and never thrown.
     */
    fun getStats(messageId: String): InteractionStats? {
        return interactionStats[messageId]
                .also {
                    if (it == null) Logger.warnWithThrowableAndTags(
                            "Notification",
                            "Notification Action",
                            "Notification interaction object missing",
                            NotificationInteractionException("Notification interaction object missing"),
                            "Message Id" to messageId
                    )
                }
    }

    /** Stores the stats of a posted notification, reports it upstream and tells the listener. */
    fun onNotificationPublished(message: NotificationMessage) {
        val now = System.currentTimeMillis()
        // This replaces any earlier entry for the same id, so a republished message starts with
        // fresh stats.
        interactionStats[message.messageId] = InteractionStats(message.messageId, now)
        // Publish time and event time are the same instant here.
        postOffice.sendMessage(NotificationInteractionMessage(
                message.messageId, NotificationInteractionMessage.PUBLISHED, publishTime = now, time = now))
        onMainThread(OnReceivedCallback(notificationSettings.notificationListener, buildInfo(message)))
    }

    /**
     * Records a click on the content ([buttonId] null) or on a button; a button click also goes to
     * the listener's action callback with the matching [NotificationAction].
     */
    fun onNotificationClicked(message: NotificationMessage, buttonId: String?) {
        val now = System.currentTimeMillis()
        val stats = getStats(message.messageId)
        // The stats are only updated when an entry exists; the upstream message below is sent
        // either way.
        stats?.let { interactionStats[message.messageId] = it.copy(clickTime = now, buttonId = buttonId) }
        postOffice.sendMessage(NotificationInteractionMessage(message.messageId,
                NotificationInteractionMessage.CLICKED, buttonId, stats?.publishTime, now))
        val info = buildInfo(message)
        // Action ids are the hashes made in buildInfo, so a button click only reaches the listener
        // when buttonId equals one of those hashes; a content click (null) never matches.
        info.actions.firstOrNull { buttonId != null && it.id == buttonId }?.let {
            onMainThread(OnActionCallback(notificationSettings.notificationListener, it, info))
        }
    }

    fun onNotificationDismissed(message: NotificationMessage) {
        val now = System.currentTimeMillis()
        val stats = getStats(message.messageId)
        // As with clicks, a missing entry skips the update but still reports the dismissal.
        stats?.let { interactionStats[message.messageId] = it.copy(dismissTime = now) }
        postOffice.sendMessage(NotificationInteractionMessage(message.messageId,
                NotificationInteractionMessage.DISMISSED, publishTime = stats?.publishTime, time = now))
        onMainThread(OnDismissedCallback(notificationSettings.notificationListener, buildInfo(message)))
    }

    /**
     * The callback is scheduled, not run here, so the handler returns without waiting for the
     * listener.
     */
    private fun onMainThread(callback: () -> Unit) {
        RxSchedulers.mainScheduler.scheduleDirect { callback() }
    }

    /**
     * Passes the notification info to the listener's received callback, logging any exception it throws
     */
    internal class OnReceivedCallback(private val listener: NotificationListener?,
                                      private val info: NotificationInfo) : () -> Unit {
        override fun invoke() {
            try {
                // A null listener turns this into a no-op.
                listener?.onNotificationReceived(info)
            } catch (e: Exception) {
                Log.e("Brimevio", "Unhandled exception occurred in BrimevioNotificationListener", e)
            }
        }
    }

    /**
     * Passes the action and notification info to the listener's action callback, logging any exception it throws
     */
    internal class OnActionCallback(
        private val listener: NotificationListener?,
        private val action: NotificationAction,
        private val info: NotificationInfo
    ) : () -> Unit {
        override fun invoke() {
            try {
                listener?.onNotificationAction(action, info)
            } catch (e: Exception) {
                Log.e("Brimevio", "Unhandled exception occurred in BrimevioNotificationListener", e)
            }
        }
    }

    /**
     * Passes the notification info to the listener's dismissed callback, logging any exception it throws
     */
    internal class OnDismissedCallback(private val listener: NotificationListener?,
                                       private val info: NotificationInfo) : () -> Unit {
        override fun invoke() {
            try {
                listener?.onNotificationDismissed(info)
            } catch (e: Exception) {
                Log.e("Brimevio", "Unhandled exception occurred in BrimevioNotificationListener", e)
            }
        }
    }

    companion object {
        private val STATS_EXPIRY = days(7L)

        /**
         * hashes is read by button position, so genActionHash must return at least one entry per
         * button; three buttons give actions with ids hashes[0], hashes[1] and hashes[2] in button
         * order.
         */
        internal fun buildInfo(notification: NotificationMessage): NotificationInfo {
            val hashes = genActionHash(notification.buttons)
            val actions = notification.buttons
                    .mapIndexed { index, button ->
                        NotificationAction(hashes[index], button.text, button.icon)
                    }
            return notification.run {
                NotificationInfo(messageId, title, content, bigTitle, bigContent, summary, imageUrl, iconUrl, ticker, customContent, actions)
            }
        }
    }
}
