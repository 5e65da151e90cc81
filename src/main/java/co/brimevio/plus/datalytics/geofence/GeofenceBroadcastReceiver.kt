/*
 * Every geofence broadcast is passed on unchanged to GeofenceTransitionsJobIntentService's work
 * queue, so the intent is handled in background work instead of inside onReceive.
 */
package co.brimevio.plus.datalytics.geofence

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService

/**
 * Hands received geofence intents over to [GeofenceTransitionsJobIntentService].
 */
class GeofenceBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // JobIntentService expects one job id for all work enqueued to the same service, so this
        // value must stay fixed.
        JobIntentService.enqueueWork(
            context,
            ComponentName(context, GeofenceTransitionsJobIntentService::class.java),
            573,
            intent
        )
    }

}
