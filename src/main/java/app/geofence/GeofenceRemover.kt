/*
 * Removes one geofence by its id through the listener's geofencing client when subscribed, and
 * turns the removal task's outcome into Completable signals: completion after logging on success,
 * or an error wrapping the cause on failure.
 */
package app.geofence

import app.logging.Logger
import app.util.Checks
import co.brimevio.plus.datalytics.geofence.GeofenceException
import com.google.android.gms.location.GeofencingClient
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe

class GeofenceRemover(val target: GeofenceListener,
                      val geofenceId: String): CompletableOnSubscribe {
    override fun subscribe(emitter: CompletableEmitter) {
        val client: GeofencingClient = target.geofencingClient.value
        val geofenceIds = listOf(geofenceId)
        Checks.checkNotNull(geofenceIds, "geofence can't be null.")
        Checks.checkArgument(!geofenceIds.isEmpty(), "Geofences must contains at least one id.")
        val task = client.removeGeofences(geofenceIds)
        if (task != null) {
            task.addOnSuccessListener {
                Logger.infoWithTags(
                        "Datalytics", "Geofence", "Geofence has been unregistered",
                        Pair("Id", geofenceId))
                // Completion is signalled only from the success callback, so downstream work waits
                // until the client reports the removal.
                emitter.onComplete()
            }
            // The task's exception is kept as the cause of the wrapped error.
            task.addOnFailureListener { ex ->
                emitter.onError(GeofenceException("Removing geofence failed", ex))
            }
        }
    }
}
