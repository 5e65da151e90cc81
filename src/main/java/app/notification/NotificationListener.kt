/*
 * The callbacks through which the app hears that a notification was received, that one of its
 * actions fired, or that it was dismissed. Each callback carries a NotificationInfo snapshot of
 * the message's texts, images, custom data and buttons.
 */
package app.notification

/** App callbacks for notifications; set it on NotificationSettings.notificationListener. */
interface NotificationListener {
    fun onNotificationReceived(notification: NotificationInfo)
    /**
     * The action comes with its notification, so the listener can tell which message's button was
     * used.
     */
    fun onNotificationAction(action: NotificationAction, notification: NotificationInfo)
    fun onNotificationDismissed(notification: NotificationInfo)
}

/** What the listener gets about a notification. */
data class NotificationInfo(
    val messageId: String,
    val title: String?,
    val content: String?,
    val bigTitle: String?,
    val bigContent: String?,
    val summary: String?,
    val imageUrl: String?,
    val iconUrl: String?,
    val ticker: String?,
    val customContent: Map<String, Any>?,
    val actions: List<NotificationAction>
)

/** A notification button as the listener sees it; id is the button id of the click intent. */
data class NotificationAction(val id: String, val text: String?, val icon: String?)
