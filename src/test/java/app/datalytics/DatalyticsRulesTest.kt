/*
 * Robolectric tests of the datalytics rules, driven by FCM deliveries through the SdkRun helpers.
 * Results are checked through handler calls, log lines, SdkConfig keys and WorkManager's stored
 * work. The geofence tests register a type-99 handler, so each fired geofence's inner message
 * appends that geofence's id to fired, and the order of fired shows what ran.
 */
package app.datalytics

import android.telephony.TelephonyManager
import app.config.MoshiProvider
import app.datalytics.moshi.GeofenceComponent
import app.messaging.upstream.MessageType
import app.messaging.upstream.ParcelStatus
import co.brimevio.plus.datalytics.messages.downstream.GeofenceMessageJsonAdapter
import co.brimevio.plus.datalytics.messages.upstream.CellInfoMessage
import com.valsanex.app.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.CellInfoLteBuilder
import java.util.concurrent.CopyOnWriteArrayList

/** The rules geofences and collections rest on: rate limit, trigger limit, schedule minimum, immediate vs scheduled. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JobsWithWork::class])
class DatalyticsRulesTest {
    @After
    fun end() = endProcess()

    /** Geofences whose inner message ({"t99": {"g": id}}) reached its handler, in order. */
    private val fired = CopyOnWriteArrayList<String>()

    private fun startWithGeofences(vararg geofences: Pair<String, String>): GeofenceComponent = startDatalytics().also {
        // The type-99 handler reads its message as a plain Map and records the g value.
        it.core.getPostOffice().registerHandler(object : MessageType<Map<*, *>>(99, { m -> m.adapter(Map::class.java) }) {}) {
            fired += it["g"] as String
        }
        // Each geofence wraps a type-99 message carrying its own id; extra is appended after
        // message inside the same JSON object.
        geofences.forEach { (id, extra) -> deliver(71, geofence(id, """{"t99":{"g":"$id"}}""", extra)) }
        // Logs was cleared when the SDK started, so this count reaches the number of geofences
        // only once all of them have registered.
        waitFor { Logs.count("Geofence has been registered") == geofences.size }
    }

    @Test
    fun wholeNumberCoordinatesAreReadAsDoubles() {
        // Replacing "35.7" with "35" makes lat a JSON integer; the adapter must still yield 35.0.
        val message = GeofenceMessageJsonAdapter(MoshiProvider().moshi).fromJson(geofence("g", "{}").replace("35.7", "35"))!!
        assertEquals(listOf(35.0, 51.4), listOf(message.lat, message.long))
    }

    @Test
    fun aTransitionInsideTheRateLimitIsHeldBack() {
        startWithGeofences("r" to ""","rate_limit":2000""")
        val start = System.currentTimeMillis()
        geofenceTransition("r")
        val firstDone = System.currentTimeMillis()
        geofenceTransition("r")
        // Guards the timing: on a slow run, the second transition could land outside the 2000 ms
        // window and prove nothing.
        assertTrue("second transition came too late to test the limit", System.currentTimeMillis() - start < 2000)
        assertEquals(listOf("r"), fired)
        // Past the limit (counted from when the first one fired, at most firstDone) it fires again.
        Thread.sleep(firstDone + 2001 - System.currentTimeMillis())
        // Sleeping until firstDone plus 2001 ms (T+2001 for a firstDone of T) leaves more than
        // 2000 ms since the first firing, so this third transition must fire.
        geofenceTransition("r")
        assertEquals(listOf("r", "r"), fired)
    }

    @Test
    fun reachingTheTriggerLimitRemovesTheGeofence() {
        // The extra strings give "two" a limit of 2, "zero" a limit of 0, and "free" no limit.
        val listener = startWithGeofences("two" to ""","limit":2""", "zero" to ""","limit":0""", "free" to "")
                .getListener()
        repeat(3) { geofenceTransition("two") }
        // The third transition of "two" is dropped, because its limit of 2 was already reached.
        assertEquals(listOf("two", "two"), fired)
        geofenceTransition("zero")
        repeat(3) { geofenceTransition("free") }
        assertEquals(listOf("two", "two", "free", "free", "free"), fired)
        // Both limited geofences are gone from the listener, "zero" without ever firing; only
        // "free" stays.
        assertEquals(setOf("free"), listener.messages.keys)
        waitFor { Logs.count("Geofence has been unregistered") == 2 }
    }

    @Test
    fun aScheduleBelowTheMinimumIntervalIsNotSet() {
        val component = startDatalytics()
        val config = component.core.getSdkConfig()
        val app = RuntimeEnvironment.getApplication()
        // Id of the cell work scheduled at start, kept to show that a rejected schedule leaves
        // that work in place.
        val work = cellWork(app)!!.id
        // 899999 ms is one millisecond under 15 minutes; the 900000 sent next is accepted, so the
        // minimum itself is allowed.
        deliver(74, """{"mode":"schedule","schedule":899999}""")
        waitFor { Logs.count("smaller than the minimum allowed repeat interval") == 1 }
        assertEquals(null, config.getString("collectable_interval_cell"))
        assertEquals(work, cellWork(app)!!.id)
        deliver(74, """{"mode":"schedule","schedule":900000}""")
        waitFor { cellWork(app)?.intervalDuration == 900_000L }
        assertEquals("900000", config.getString("collectable_interval_cell"))
    }

    @Test
    fun immediateCollectsNowWhileScheduleOnlyReschedules() {
        val component = startDatalytics()
        val config = component.core.getSdkConfig()
        val store = component.core.getPostOffice().messageStore
        fun collected() = store.all().filter { it.message is CellInfoMessage }
        val app = RuntimeEnvironment.getApplication()
        // One LTE cell gives the immediate collection something to store.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setAllCellInfo(listOf(CellInfoLteBuilder.newBuilder().build()))
        // Without send_immediate the data waits for the next parcel (WHENEVER); the schedule is untouched.
        deliver(74, """{"mode":"immediate"}""")
        waitFor { collected().isNotEmpty() }
        assertEquals(listOf(ParcelStatus.WHENEVER), collected().map { it.sendPriority })
        assertEquals(null, config.getString("collectable_interval_cell"))
        // A schedule collects nothing now; it stores the interval and the send priority for later runs.
        deliver(74, """{"mode":"schedule","schedule":7200000,"send_immediate":true}""")
        waitFor { cellWork(app)?.intervalDuration == 7_200_000L }
        assertEquals("IMMEDIATE", config.getString("collectable_send_priority_cell"))
        // Still one message: the schedule replaced the work and stored settings, but collected
        // nothing new.
        assertEquals(1, collected().size)
    }
}
