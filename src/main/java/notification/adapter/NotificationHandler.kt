package notification.adapter

/**
 * An interface for a class that executes notification actions
 */
interface NotificationHandler {
    fun prepare(notification: NotificationData): l.a.a

    /**
     * Declares no result, so outcomes surface only through side effects or thrown exceptions.
     */
    fun execute(notification: NotificationData)
}
