package notification.adapter

import io.reactivex.Completable

/**
 * An interface for a class that executes notification actions
 */
interface NotificationHandler {
    fun prepare(notification: NotificationData): Completable

    /**
     * Declares no result, so outcomes surface only through side effects or thrown exceptions.
     */
    fun execute(notification: NotificationData)
}
