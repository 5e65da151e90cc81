/*
 * Listens for screen on and off broadcasts while the service is alive. onCreate registers one
 * ScreenReceiver for both actions, and onDestroy unregisters it, so the receiver lives and dies
 * with the service.
 */
package co.brimevio.plus.datalytics.services

import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import app.datalytics.receivers.ScreenReceiver

class ScreenStateService : Service() {
    var screenReceiver: ScreenReceiver? = null

    override fun onCreate() {
        super.onCreate()

        val filter = IntentFilter(Intent.ACTION_SCREEN_ON).apply {
            addAction(Intent.ACTION_SCREEN_OFF)
        }
        screenReceiver = ScreenReceiver()
        registerReceiver(screenReceiver, filter)
    }

    override fun onDestroy() {
        screenReceiver?.let {
            unregisterReceiver(it)
        }
        super.onDestroy()

    }

    /**
     * Returning null means the service cannot be bound and can only be started.
     */
    override fun onBind(intent: Intent): IBinder? = null

}
