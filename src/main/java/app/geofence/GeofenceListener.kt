package app.geofence

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import app.logging.Logger
import app.sdk.core.util.rx.subscribeAndLog
import c.a.a.util.Duration
import c.a.a.util.PreferenceStore
import co.brimevio.plus.datalytics.geofence.GeofenceBroadcastReceiver
import co.brimevio.plus.datalytics.geofence.GeofenceException
import co.brimevio.plus.datalytics.messages.downstream.GeofenceMessage
import co.brimevio.plus.datalytics.messages.downstream.GeofenceMessageJsonAdapter
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import io.reactivex.Completable

/**
 * Registers geofences with Play services and keeps, by geofence id, the message that defined each
 * one with its trigger count and last trigger time (all stored, so they survive restarts).
 */
class GeofenceListener(
        private val context: Context,
        store: PreferenceStore,
        val handler: InnerMessageHandler
) {
    /** Handles the message a geofence carries when it triggers. */
    fun interface InnerMessageHandler {
        fun handle(message: Map<String, Any>, messageId: String)
    }

    val geofencingClient: Lazy<GeofencingClient> = lazy { LocationServices.getGeofencingClient(context) }
    val messages: MutableMap<String, GeofenceMessage> = store.createStoredMap("geofence_messages",
            GeofenceMessage::class.java, GeofenceMessageJsonAdapter(store.moshiProvider.moshi))
    val triggerCounts: MutableMap<String, Int> = store.createStoredMap("geofence_counts", Int::class.javaObjectType)
    val rateLimitTimes: MutableMap<String, Duration> = store.createStoredMap("geofence_times", Duration::class.java)

    private val pendingIntent by lazy {
        PendingIntent.getBroadcast(context, 0, Intent(context, GeofenceBroadcastReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
    }

    /** A message for a known id replaces the geofence and starts its counts afresh. */
    fun addOrUpdateGeofence(message: GeofenceMessage) {
        val expiresIn = message.expirationDate?.let { it.time - System.currentTimeMillis() }
        if (expiresIn != null && expiresIn <= 0) {
            Logger.warnWithTags("Datalytics", "Geofence", "Geofence already expired, ignoring it", "Id" to message.id)
            return
        }
        messages[message.id] = message
        triggerCounts.remove(message.id)
        rateLimitTimes.remove(message.id)
        register(message, expiresIn ?: Geofence.NEVER_EXPIRE).subscribeAndLog {
            Logger.infoWithTags("Datalytics", "Geofence", "Geofence has been registered", "Id" to message.id)
        }
    }

    fun removeGeofenceById(id: String) {
        Logger.debugWithTags("Datalytics", "Geofence", "Removing geofence", "Id" to id)
        remove(id)
    }

    /** Forgets the geofence and unregisters it from Play services. */
    fun remove(id: String) {
        messages.remove(id)
        triggerCounts.remove(id)
        rateLimitTimes.remove(id)
        Completable.create(GeofenceRemover(this, id)).subscribeAndLog()
    }

    private fun register(message: GeofenceMessage, expiresIn: Long): Completable = Completable.create { emitter ->
        val geofence = Geofence.Builder()
                .setRequestId(message.id)
                .setCircularRegion(message.lat, message.long, message.radius)
                .setExpirationDuration(expiresIn)
                .setTransitionTypes(message.trigger)
                .apply {
                    message.dwellTime?.let { setLoiteringDelay(it.millis.toInt()) }
                    message.responsiveness?.let { setNotificationResponsiveness(it.millis.toInt()) }
                }
                .build()
        // The transition bits (enter 1, exit 2, dwell 4) match the initial-trigger bits.
        val request = GeofencingRequest.Builder().addGeofence(geofence)
                .apply { message.triggerOnInit?.let { setInitialTrigger(if (it) message.trigger else 0) } }
                .build()
        geofencingClient.value.addGeofences(request, pendingIntent)
                .addOnSuccessListener { emitter.onComplete() }
                .addOnFailureListener { emitter.onError(GeofenceException("Adding geofence failed", it)) }
    }
}
