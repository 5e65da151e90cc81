/*
 * Keeps a context and a fixed wake-lock tag string.
 */
package app.notification.icon

import android.content.Context

class WakeLockConfig(private val context: Context) {
    private val wakeLockTag = "co.brimevio.plus.WAKE_LOCK"
}
