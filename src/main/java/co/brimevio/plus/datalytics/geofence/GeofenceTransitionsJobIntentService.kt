package co.brimevio.plus.datalytics.geofence

import android.content.Intent

import androidx.core.app.JobIntentService

/**
 * Target of GeofenceBroadcastReceiver. JobIntentService runs its work off the main thread.
 */
class GeofenceTransitionsJobIntentService : JobIntentService() {

    // Enqueued work is not processed here.
    override fun onHandleWork(intent: Intent) {}
}
