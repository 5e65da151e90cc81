/*
 * Robolectric end-to-end tests of the datalytics features. Messages arrive as FCM data through
 * deliver. Results are read from SdkConfig, FirebaseMessaging's sent list, WorkManager's database,
 * JobScheduler's pending jobs, the screen receiver and the location tracker. The cellWork and
 * geofence helpers at the end are shared with DatalyticsRulesTest.
 */
package app.datalytics

import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.telephony.TelephonyManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkSpec
import app.datalytics.receivers.ScreenReceiver
import co.brimevio.plus.datalytics.services.ScreenStateService
import com.google.firebase.messaging.FirebaseMessaging
import com.valsanex.app.idle
import com.valsanex.app.waitFor
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import kotlin.concurrent.thread

/** Jobs 20, 21, 22 and 24 from the app's start: the SDK gets its messages through FCM. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JobsWithWork::class])
class DatalyticsTest {
    @After
    fun end() = endProcess()

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun geofencesRegisterFireTheirMessagesAndAreRemoved() {
        val component = startDatalytics()
        val config = component.core.getSdkConfig()
        // Each geofence carries a type-73 message with its own dsn, so the stored dsn shows which
        // geofence fired last.
        deliver(71, geofence("g1", """{"t73":{"dsn":"from-g1"}}"""))
        deliver(71, geofence("g2", """{"t73":{"dsn":"from-g2"}}"""))
        waitFor { Logs.count("Geofence has been registered") == 2 }
        val listener = component.getListener()
        assertEquals(setOf("g1", "g2"), listener.messages.keys)

        // Firing g2 first and then g1 shows that each transition delivers its own geofence's
        // message.
        geofenceTransition("g2")
        assertEquals("from-g2", config.getString("sentry_dsn"))
        geofenceTransition("g1")
        assertEquals("from-g1", config.getString("sentry_dsn"))

        // Type 72 removes the geofence with id g2.
        deliver(72, """{"id":"g2"}""")
        waitFor { Logs.count("Geofence has been unregistered") == 1 }
        assertEquals(setOf("g1"), listener.messages.keys)
        geofenceTransition("g2")
        // A transition of the removed g2 is only logged as missing data; the stored dsn stays the
        // one from g1.
        assertEquals(1, Logs.count("geofence data is missing"))
        assertEquals("from-g1", config.getString("sentry_dsn"))
    }

    @Test
    fun cellInfoIsCollectedAtOnceAndOnItsSchedule() {
        startDatalytics()
        val tm = app.getSystemService(TelephonyManager::class.java)
        shadowOf(tm).setAllCellInfo(listOf(CellInfoLteBuilder.newBuilder().setRegistered(true).setCellIdentity(
                CellIdentityLteBuilder.newBuilder().setMcc("432").setMnc("11").setCi(1234).setTac(77).build()).build()))
        // Cleared so that only messages sent during this test are counted.
        val sent = FirebaseMessaging.getInstance().sent.apply { clear() }
        // Upstream type-80 entries are JSON arrays; flattening them counts each collected cell
        // message once.
        fun cellMessages() = sent.mapNotNull { it.data["t80"] }.flatMap { JSONArray(it).objects() }

        deliver(74, """{"mode":"immediate","send_immediate":true}""")
        waitFor { cellMessages().size == 1 }
        val cell = cellMessages().single().getJSONArray("cells").getJSONObject(0)
        // cell::get returns Any, so ci and tac compare as Ints and registered compares as a
        // Boolean.
        assertEquals(listOf("lte", "432", "11", 1234, 77, true),
                listOf("type", "mcc", "mnc", "ci", "tac", "registered").map(cell::get))

        val before = cellWork(app)!!.id
        // 3600000 ms is one hour; a new schedule replaces the work, so the test waits for an id
        // different from the earlier one.
        deliver(74, """{"mode":"schedule","schedule":3600000,"send_immediate":true}""")
        waitFor { cellWork(app)?.id.let { it != null && it != before } }
        val work = cellWork(app)!!
        assertEquals(3_600_000L, work.intervalDuration)
        // The periodic work runs when the system's JobScheduler starts WorkManager's job for it.
        val jobs = app.getSystemService(JobScheduler::class.java)
        val id = work.id
        waitFor { jobs.allPendingJobs.any { it.extras.getString("EXTRA_WORK_SPEC_ID") == id } }
        runJob(jobs.allPendingJobs.single { it.extras.getString("EXTRA_WORK_SPEC_ID") == id })
        // A second cell message shows that the periodic work ran the collection.
        waitFor { cellMessages().size == 2 }
    }

    @Test
    fun sentryConfigIsStoredAndAbsentFieldsKeepTheirValues() {
        val config = startDatalytics().core.getSdkConfig()
        val keys = listOf("sentry_enabled", "sentry_dsn", "sentry_level", "sentry_report_interval")
        deliver(73, """{"enabled":true,"dsn":"https://key@sentry.example/7","level":"WARN","report_interval":30}""")
        waitFor { config.getString("sentry_report_interval") != null }
        // A report_interval of 30 is stored as "30000", so seconds become milliseconds.
        assertEquals(listOf("true", "https://key@sentry.example/7", "WARN", "30000"), keys.map(config::getString))
        deliver(73, """{"level":"ERROR"}""")
        waitFor { config.getString("sentry_level") == "ERROR" }
        assertEquals(listOf("true", "https://key@sentry.example/7", "ERROR", "30000"), keys.map(config::getString))
    }

    @Test
    fun screenStateFollowsBroadcastsAndLastLocationIsAnswered() {
        val component = startDatalytics()
        // Drains the started services until it reaches ScreenStateService; first throws if the SDK
        // never started it.
        val started = generateSequence { shadowOf(app).nextStartedService }
                .first { it.component?.className == ScreenStateService::class.java.name }
        val service = Robolectric.buildService(ScreenStateService::class.java, started).create()
        // idle runs the main looper, so the broadcast is handled before the assertion.
        fun screen(action: String) = app.sendBroadcast(Intent(action)).also { idle() }
        screen(Intent.ACTION_SCREEN_OFF)
        assertEquals(false, ScreenReceiver.isScreenOn)
        screen(Intent.ACTION_SCREEN_ON)
        assertEquals(true, ScreenReceiver.isScreenOn)
        service.destroy()
        screen(Intent.ACTION_SCREEN_OFF)
        // After destroy, a screen-off broadcast no longer changes the state, which stays on.
        assertEquals(true, ScreenReceiver.isScreenOn)

        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 35.7; longitude = 51.4; time = 1_000 }
        // The GPS provider's last known fix is the location lastLocation is expected to return.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        val last = component.core.getLocationTracker().lastLocation().test()
        waitFor { last.valueCount() == 1 }
        assertEquals(listOf(35.7, 51.4), last.values().single().let { listOf(it.latitude, it.longitude) })
    }

    /**
     * Lists a JSONArray's elements as JSONObjects.
     */
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
}

/** The cell collection's current periodic work, read from WorkManager's database (off the main thread, as Room wants). */
fun cellWork(context: Context): WorkSpec? {
    // Written on the query thread and read after join, which makes the write visible to this
    // thread.
    var work: WorkSpec? = null
    thread { work = WorkManagerImpl.getInstance(context).workDatabase.workSpecDao().run {
        // The first unfinished work under the cell collection's unique name, or null when no such
        // work is pending or running.
        getWorkSpecIdAndStatesForName("brimevio_collection_cell").firstOrNull { !it.state.isFinished }?.let { getWorkSpec(it.id) }
    } }.join()
    return work
}

/** A GeofenceMessage (type 71) around (35.7, 51.4) carrying [message]; [extra] adds fields. */
fun geofence(id: String, message: String, extra: String = "") =
        """{"message_id":"m-$id","id":"$id","lat":35.7,"long":51.4,"radius":200,"message":$message$extra}"""
