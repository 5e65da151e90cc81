/*
 * Callbacks are empty until overridden; onBind gives null, unlike FCM's service, which returns a
 * binder.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Stand-in for FCM's FirebaseMessagingService: the callbacks FCM makes; a run calls them directly.
 */
abstract class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
    open fun onMessageReceived(remoteMessage: RemoteMessage) {}
    open fun onDeletedMessages() {}
    open fun onMessageSent(messageId: String) {}
    open fun onSendError(messageId: String, e: Exception) {}
    open fun onNewToken(token: String) {}
}
