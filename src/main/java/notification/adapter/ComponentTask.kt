package notification.adapter

import java.util.concurrent.Callable

/**
 * A [Callable] which will execute the action
 */
class ComponentTask<V>(val handler: NotificationHandler, val notification: NotificationData) : Callable<Any> {
    /**
     * Runs on the calling thread; execute declares no result, so this returns Unit.
     */
    override fun call(): Any {
        return handler.execute(notification)
    }
}
