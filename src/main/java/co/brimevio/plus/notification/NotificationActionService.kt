/*
 * Entry point for notification clicks, button taps and dismissals. Each intent is passed to the
 * notification component, which does the actual work. IntentService handles intents one at a time
 * on its own worker thread.
 */
package co.brimevio.plus.notification

import android.app.IntentService
import android.content.Intent
import app.config.ComponentLocator
import app.logging.Logger
import app.notification.NotificationComponent

/**
 * Receives the content, button and delete intents of posted notifications and hands them to the
 * NotificationComponent (action, stats, listener), on the service's worker thread.
 */
@Suppress("DEPRECATION")
class NotificationActionService : IntentService("NotificationActionService") {
    override fun onHandleIntent(intent: Intent?) {
        intent ?: return
        val component = ComponentLocator.getComponent(NotificationComponent::class.java)
        if (component == null) {
            Logger.warn("Notification", "Notification action received but the SDK is not initialized")
            return
        }
        // Any Exception from handling is logged together with the intent's response_action extra
        // and then swallowed, so one bad interaction does not stop the service.
        try {
            component.handleInteraction(intent)
        } catch (e: Exception) {
            Logger.errorWithThrowable("Notification", "Handling notification action failed", e,
                "Response" to intent.getStringExtra("response_action"))
        }
    }
}
