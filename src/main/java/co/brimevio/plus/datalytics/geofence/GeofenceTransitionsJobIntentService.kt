package co.brimevio.plus.datalytics.geofence

import android.content.Intent

import androidx.core.app.JobIntentService
import app.geofence.GeofenceIntentHandler

/**
 * Target of GeofenceBroadcastReceiver. JobIntentService runs its work off the main thread.
 */
class GeofenceTransitionsJobIntentService : JobIntentService() {

    // Each enqueued geofence intent is handled by GeofenceIntentHandler.
    override fun onHandleWork(intent: Intent) = GeofenceIntentHandler(intent)()
}
