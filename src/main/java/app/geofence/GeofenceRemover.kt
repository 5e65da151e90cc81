package app.geofence

import app.logging.AnalyticsLogger
import app.util.Checks
import co.brimevio.plus.datalytics.geofence.GeofenceException
import d.e.a.b.d.m.b0
import d.e.a.b.d.m.c0
import d.e.a.b.d.m.r_2
import d.e.a.b.g.e.f
import d.e.a.b.h.o_2
import d.e.a.b.l.i_2
import l.a.b
import l.a.d_2

class GeofenceRemover(val target: GeofenceListener,
                      val geofenceId: String): d_2 {
    override fun a(emitter: b) {
        val client: d.e.a.b.h.d_2 = target.geofencingClient.value
        val geofenceIds = listOf(geofenceId)
        val apiClient = client.g_3
        Checks.checkNotNull(geofenceIds, "geofence can't be null.")
        // The list is built from one id, so both checks always pass here.
        Checks.checkArgument(!geofenceIds.isEmpty(), "Geofences must contains at least one id.")
        // Build the removal call and turn its pending result into a task
        val removeRequest = o_2(geofenceIds, null, "")
        val pendingResult = apiClient.a(f(apiClient, removeRequest))
        val resultConverter = c0()
        val statusConverter = r_2.a
        val taskSource = d.e.a.b.l.h<Void>()
        pendingResult.a(b0(pendingResult, taskSource, resultConverter, statusConverter))
        val task = taskSource.a
        if (task != null) {
            task.c(i_2.a) {
                AnalyticsLogger.info(
                        "Datalytics", "Geofence", "Geofence has been unregistered",
                        Pair("Id", geofenceId))
                // Completion is signalled only after the removal succeeds, so the geofence is
                // unregistered before subscribers continue.
                emitter.b()
            }
            // A failure reaches subscribers as a GeofenceException, with the underlying error kept
            // as its cause.
            task.b(i_2.a) { ex ->
                emitter.c(GeofenceException("Removing geofence failed", ex))
            }
        }
    }
}
