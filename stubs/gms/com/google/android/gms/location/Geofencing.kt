// Stand-in for Google Play services location: geofencing. Keeps the added geofences, watches locations from
// Android's LocationManager and sends each geofence's PendingIntent with the transition in its
// extras; GeofencingEvent reads the transition back from the intent.
package com.google.android.gms.location

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

interface Geofence {
    val requestId: String

    class Builder {
        private var id: String? = null
        private var lat = 0.0
        private var lng = 0.0
        private var radius = 0f
        private var expiration = NEVER_EXPIRE
        private var transitions = 0
        private var loitering = 0

        fun setRequestId(id: String) = apply { this.id = id }
        fun setCircularRegion(latitude: Double, longitude: Double, radius: Float) =
                apply { lat = latitude; lng = longitude; this.radius = radius }
        fun setExpirationDuration(millis: Long) = apply { expiration = millis }
        fun setTransitionTypes(types: Int) = apply { transitions = types }
        fun setLoiteringDelay(millis: Int) = apply { loitering = millis }
        /** Delivery is immediate here, so the responsiveness hint is not needed. */
        @Suppress("UNUSED_PARAMETER") fun setNotificationResponsiveness(millis: Int) = this

        /**
         * Only the request id is checked; Play services also throws when transition types, region
         * or expiration were never set.
         */
        fun build(): Geofence {
            val expiresAt = if (expiration < 0) Long.MAX_VALUE else System.currentTimeMillis() + expiration
            return Circle(requireNotNull(id) { "Request ID not set." }, lat, lng, radius, expiresAt, transitions, loitering)
        }
    }

    companion object {
        const val GEOFENCE_TRANSITION_ENTER = 1
        const val GEOFENCE_TRANSITION_EXIT = 2
        const val GEOFENCE_TRANSITION_DWELL = 4
        const val NEVER_EXPIRE = -1L
    }
}

internal data class Circle(override val requestId: String, val lat: Double, val lng: Double, val radius: Float,
                           val expiresAt: Long, val transitions: Int, val loitering: Int) : Geofence {
    fun contains(location: Location): Boolean {
        val distance = FloatArray(1)
        Location.distanceBetween(lat, lng, location.latitude, location.longitude, distance)
        return distance[0] <= radius
    }
}

class GeofencingRequest private constructor(val geofences: List<Geofence>, val initialTrigger: Int) {
    class Builder {
        private val geofences = mutableListOf<Geofence>()
        private var initialTrigger = INITIAL_TRIGGER_ENTER or INITIAL_TRIGGER_DWELL
        fun addGeofence(geofence: Geofence) = apply { geofences.add(geofence) }
        fun setInitialTrigger(trigger: Int) = apply { initialTrigger = trigger }
        fun build(): GeofencingRequest {
            require(geofences.isNotEmpty()) { "No geofence has been added to this request." }
            return GeofencingRequest(geofences.toList(), initialTrigger)
        }
    }

    companion object {
        const val INITIAL_TRIGGER_ENTER = 1
        const val INITIAL_TRIGGER_EXIT = 2
        const val INITIAL_TRIGGER_DWELL = 4
    }
}

class GeofencingClient(context: Context) {
    private val context = context.applicationContext ?: context

    /** Keeps the geofences (replacing those with the same ids) and starts watching locations. */
    fun addGeofences(request: GeofencingRequest, pendingIntent: PendingIntent): Task<Void> {
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // This is a plain SecurityException; Play services fails the task with an ApiException
            // carrying a geofence status code, and from Android 10 also requires background
            // location permission.
            return Tasks.forException(SecurityException("GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION"))
        }
        // No count is enforced here, while Play services allows at most 100 geofences per app and
        // fails the task beyond that.
        request.geofences.forEach { GeofenceMonitor.add(context, it as Circle, pendingIntent, request.initialTrigger) }
        return Tasks.forResult(null)
    }

    fun removeGeofences(requestIds: List<String>): Task<Void> {
        requestIds.forEach { GeofenceMonitor.remove(context, it) }
        return Tasks.forResult(null)
    }
}

/** The geofences kept for the process, and the location listener that checks them. */
@SuppressLint("MissingPermission")
internal object GeofenceMonitor {
    private class Kept(val fence: Circle, val intent: PendingIntent, val initialTrigger: Int) {
        var inside: Boolean? = null
        var dwell: Runnable? = null
    }

    /**
     * Fences last only as long as this process, whereas Play services keeps them after the app's
     * process dies and still sends the PendingIntent, until reboot.
     */
    private val kept = linkedMapOf<String, Kept>()
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private val listener = LocationListener { check(it) }
    private var context: Context? = null

    fun find(id: String): Geofence? = synchronized(this) { kept[id]?.fence }

    @Synchronized fun add(context: Context, fence: Circle, intent: PendingIntent, initialTrigger: Int) {
        remove(context, fence.requestId)
        kept[fence.requestId] = Kept(fence, intent, initialTrigger)
        if (this.context == null) {
            this.context = context
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            manager.getProviders(true).forEach {
                manager.requestLocationUpdates(it, 0L, 0f, listener, Looper.getMainLooper())
            }
        }
    }

    @Synchronized fun remove(context: Context, id: String) {
        kept.remove(id)?.dwell?.let { handler.removeCallbacks(it) }
        if (kept.isEmpty() && this.context != null) {
            (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(listener)
            this.context = null
        }
    }

    @Synchronized private fun check(location: Location) {
        val ctx = context ?: return
        val now = System.currentTimeMillis()
        kept.values.filter { it.fence.expiresAt < now }.map { it.fence.requestId }.forEach { remove(ctx, it) }
        for (k in kept.values.toList()) {
            val inside = k.fence.contains(location)
            val first = k.inside == null
            if (k.inside == inside) continue
            k.inside = inside
            if (inside) {
                if (!first || k.initialTrigger and GeofencingRequest.INITIAL_TRIGGER_ENTER != 0) {
                    fire(k, Geofence.GEOFENCE_TRANSITION_ENTER, location)
                }
                if (k.fence.transitions and Geofence.GEOFENCE_TRANSITION_DWELL != 0) {
                    k.dwell = Runnable { fire(k, Geofence.GEOFENCE_TRANSITION_DWELL, location) }
                            .also { handler.postDelayed(it, k.fence.loitering.toLong()) }
                }
            } else {
                k.dwell?.let { handler.removeCallbacks(it) }
                if (!first || k.initialTrigger and GeofencingRequest.INITIAL_TRIGGER_EXIT != 0) {
                    fire(k, Geofence.GEOFENCE_TRANSITION_EXIT, location)
                }
            }
        }
    }

    private fun fire(k: Kept, transition: Int, location: Location) {
        if (k.fence.transitions and transition == 0) return
        // Each fence sends its own intent, while Play services may put several fences with the
        // same transition into one event.
        val fillIn = Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putExtra(GeofencingEvent.EXTRA_IDS, arrayListOf(k.fence.requestId))
                .putExtra(GeofencingEvent.EXTRA_LOCATION, location)
        k.intent.send(context, 0, fillIn)
    }
}

/** A transition as read from the intent the geofence's PendingIntent delivered. */
class GeofencingEvent private constructor(
        val errorCode: Int,
        val geofenceTransition: Int,
        val triggeringGeofences: List<Geofence>,
        val triggeringLocation: Location?
) {
    fun hasError() = errorCode != -1

    companion object {
        const val EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition"
        const val EXTRA_IDS = "com.google.android.location.intent.extra.geofence_list"
        const val EXTRA_LOCATION = "com.google.android.location.intent.extra.triggering_location"
        const val EXTRA_ERROR = "gms_error_code"

        /** Geofences no longer kept are given with their request id only. */
        @JvmStatic fun fromIntent(intent: Intent): GeofencingEvent {
            val ids = intent.getStringArrayListExtra(EXTRA_IDS).orEmpty()
            return GeofencingEvent(
                    intent.getIntExtra(EXTRA_ERROR, -1),
                    intent.getIntExtra(EXTRA_TRANSITION, -1),
                    ids.map { GeofenceMonitor.find(it) ?: Geofence.Builder().setRequestId(it).build() },
                    intent.getParcelableExtra(EXTRA_LOCATION))
        }
    }
}
