/*
 * Harness shared by the datalytics tests. It restarts the SDK on a clean process, feeds FCM data
 * messages into FcmService, broadcasts geofence transitions, and runs the resulting JobScheduler
 * jobs itself. JobsWithWork keeps the JobIntentService work that Robolectric's scheduler drops,
 * and runJob plays the system's part of binding a job service and handing out that work. Logs
 * collects log lines for tests to wait on.
 */
package app.datalytics

import android.Manifest
import android.app.Notification
import android.app.Service
import android.app.job.IJobCallback
import android.app.job.IJobService
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobService
import android.app.job.JobWorkItem
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.work.impl.WorkManagerImpl
import app.config.ComponentLocator
import app.datalytics.moshi.GeofenceComponent
import app.logging.LogHandler
import app.logging.LogLevel
import app.logging.Logger
import co.brimevio.plus.datalytics.geofence.GeofenceBroadcastReceiver
import co.brimevio.plus.datalytics.geofence.GeofenceTransitionsJobIntentService
import co.brimevio.plus.messaging.fcm.FcmService
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.google.firebase.messaging.RemoteMessage
import com.valsanex.app.freshProcess
import com.valsanex.app.idle
import com.valsanex.app.startSdk
import com.valsanex.app.waitFor
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowJobScheduler
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.CopyOnWriteArrayList

/** What the SDK's global Logger publishes, one "LEVEL message data" line an entry (added to Logger once a process). */
object Logs : LogHandler {
    /**
     * A copy-on-write list, so logging and counting from different threads need no locking.
     */
    val lines = CopyOnWriteArrayList<String>()
    /**
     * Stays false when addHandler returns false, so the next start tries to add the handler again.
     */
    private var added = false
    override fun handle(entry: Logger.LogEntry) {
        lines += "${entry.level} ${entry.message} ${entry.data} ${entry.throwable?.message ?: ""}"
    }

    fun start() = lines.clear().also { if (!added) added = Logger.addHandler(this) }
    /**
     * Counts matching lines rather than occurrences, so a line containing text twice counts once.
     */
    fun count(text: String) = lines.count { text in it }
}

/**
 * Ends the app's process as far as WorkManager goes: its instance belongs to one app start. A test
 * ending with work posted to the main looper (WorkManager starts workers there) leaves that work
 * RUNNING for good, which would block the SDK's appended tasks in later tests.
 */
fun endProcess() = freshProcess()

/**
 * A new start of the app's process: state a process would not keep (WorkManager's instance, the
 * logger's level) is dropped, location and phone permissions are granted, and the SDK is started.
 */
fun startDatalytics(): GeofenceComponent {
    // The old process goes first, so this start gets a new WorkManager instance.
    endProcess()
    Logger.levelFilter = LogLevel.INFO
    Logs.start()
    // Jobs left over from an earlier test would break geofenceTransition's single check.
    JobsWithWork.queued.clear()
    // Granted before startSdk, so the SDK has these permissions from its first moment.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE)
    startSdk()
    // !! fails the test when the SDK registered no GeofenceComponent.
    return ComponentLocator.getComponent(GeofenceComponent::class.java)!!
}

/** A downstream message as FCM delivers it to the app. */
fun deliver(type: Int, json: String) = Robolectric.setupService(FcmService::class.java).onMessageReceived(
        RemoteMessage.Builder("app").setData(mapOf("courier" to "brimevio", "t$type" to json)).build())

/** A geofence transition (enter) for [id], broadcast the way the Play services stand-in sends it; its job is run. */
fun geofenceTransition(id: String) {
    val app = RuntimeEnvironment.getApplication()
    // Same coordinates as the geofences built by geofence().
    val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 35.7; longitude = 51.4 }
    app.sendBroadcast(Intent(app, GeofenceBroadcastReceiver::class.java)
            .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
            .putExtra(GeofencingEvent.EXTRA_IDS, arrayListOf(id))
            .putExtra(GeofencingEvent.EXTRA_LOCATION, here))
    // idle runs the main looper, so the receiver handles the broadcast and enqueues its job.
    idle()
    // Exactly one job must be queued, and it must belong to the transitions service.
    assertEquals(GeofenceTransitionsJobIntentService::class.java.name, JobsWithWork.queued.single().first.service.className)
    // Runs that job synchronously, so callers can assert on the fired message as soon as this
    // returns.
    JobsWithWork.runQueued()
}

/** Android's JobScheduler, keeping what JobIntentService.enqueueWork hands it (Robolectric's drops the work). */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class JobsWithWork : ShadowJobScheduler.ShadowJobSchedulerImpl() {
    @Implementation
    override fun enqueue(job: JobInfo, work: JobWorkItem): Int = super.enqueue(job, work).also { queued += job to work }

    companion object {
        /**
         * Shared by every test in the JVM, which is why startDatalytics clears it.
         */
        val queued = CopyOnWriteArrayList<Pair<JobInfo, JobWorkItem>>()

        /** Runs the enqueued jobs as the system does, each with its work. */
        fun runQueued() = queued.toList().also { queued.clear() }.forEach { (job, work) -> runJob(job, listOf(work)) }
    }
}

/**
 * Runs [job] as the system does: creates its service, binds it and starts the job through the
 * service's job engine, handing out [work]; returns once the work is done or the job finished.
 */
fun runJob(job: JobInfo, work: List<JobWorkItem> = emptyList()) {
    // dequeueWork hands these items out in order; a null reply tells the service no work is left.
    val pending = ArrayDeque(work)
    var completed = 0
    val callback = object : IJobCallback.Stub() {
        override fun dequeueWork(jobId: Int) = synchronized(pending) { pending.removeFirstOrNull() }
        // Counted so that a run of a non-JobService can end once every item has been completed.
        override fun completeWork(jobId: Int, workId: Int) = true.also { completed++ }
        // The remaining callbacks are acknowledged and otherwise ignored.
        override fun acknowledgeStartMessage(jobId: Int, ongoing: Boolean) = Unit
        override fun acknowledgeStopMessage(jobId: Int, reschedule: Boolean) = Unit
        override fun jobFinished(jobId: Int, reschedule: Boolean) = Unit
        override fun acknowledgeGetTransferredDownloadBytesMessage(jobId: Int, workId: Int, bytes: Long) = Unit
        override fun acknowledgeGetTransferredUploadBytesMessage(jobId: Int, workId: Int, bytes: Long) = Unit
        override fun updateEstimatedNetworkBytes(jobId: Int, item: JobWorkItem?, down: Long, up: Long) = Unit
        override fun updateTransferredNetworkBytes(jobId: Int, item: JobWorkItem?, down: Long, up: Long) = Unit
        override fun setNotification(jobId: Int, id: Int, notification: Notification?, policy: Int) = Unit
    }
    @Suppress("UNCHECKED_CAST")
    val service = Robolectric.buildService(Class.forName(job.service.className) as Class<Service>).create().get()
    // Carries the callback, the job id and both extras; the other arguments are left null or
    // false.
    val params = JobParameters(callback, null, job.id, job.extras, job.transientExtras, null, 0,
            false, false, false, null, null, null)
    // onBind returns the service's job binder, and startJob delivers the parameters through it as
    // the system would.
    IJobService.Stub.asInterface(service.onBind(Intent())).startJob(params)
    // A JobService is done when its shadow reports jobFinished; any other service is done when
    // every work item is completed, which is true at once when there is no work.
    waitFor { if (service is JobService) shadowOf(service).isJobFinished else completed == work.size }
}
