package app.datalytics.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.logging.Logger

/** Follows screen on / off broadcasts (registered by ScreenStateService). */
class ScreenReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val on = when (intent.action) {
            Intent.ACTION_SCREEN_ON -> true
            Intent.ACTION_SCREEN_OFF -> false
            else -> return
        }
        isScreenOn = on
        lastChange = System.currentTimeMillis()
        Logger.debugWithTags("Datalytics", "Screen", "Screen turned ${if (on) "on" else "off"}")
    }

    companion object {
        /** Null until the first broadcast. */
        @Volatile var isScreenOn: Boolean? = null
            private set
        @Volatile var lastChange = 0L
            private set
    }
}
