/*
 * Bundles a NotificationMessage with the context and Moshi provider that handlers need.
 */
package notification.adapter

import android.content.Context
import app.config.ComponentLocator
import app.config.MoshiProvider
import app.notification.NotificationComponent
import co.brimevio.plus.notification.actions.ActionException
import co.brimevio.plus.notification.messages.downstream.NotificationMessage

/**
 * Data that might be useful to Notification Handlers
 */
class NotificationData(val notification: NotificationMessage,
                       val context: Context,
                       val moshi: MoshiProvider) {

    /**
     * Resolved on first access, then reused; if no component is registered it throws
     * ActionException, and lazy retries the lookup on the next access.
     */
    val notifComponent by lazy {
        ComponentLocator.getComponent(NotificationComponent::class.java)
                ?: throw ActionException("Unable to obtain Notification Component in action")
    }
}
