/*
 * Turns app tasks into WorkManager requests. Every request runs BrimevioTaskPerformer, carries a
 * network constraint, an optional backoff and tag, and input data that merges the caller's Data
 * with the task's StoredTaskInfo. One-time and periodic tasks are enqueued as unique work named by
 * the task's tag, or by its class name when it has no tag, and cancelTask finds the work by that
 * same name. The WorkManager instance is fetched on each use and initialised on demand under a
 * class-wide lock.
 */
package app.work

import android.content.Context
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkRequest
import app.logging.Logger
import app.work.task.AppendingTask
import app.work.task.BaseTask
import app.work.task.ScheduledTask
import app.work.task.SkippedTasksReporter
import co.brimevio.plus.internal.task.BrimevioTaskPerformer
import co.brimevio.plus.internal.task.StoredTaskInfo
import java.util.concurrent.TimeUnit

/**
 * Hands tasks to WorkManager as work run by [BrimevioTaskPerformer]; the task's description goes
 * into the work's input data (see [StoredTaskInfo]) next to the caller's [Data].
 */
class TaskScheduler(private val context: Context) {
    /** work-runtime's manifest provider initialises WorkManager; where it did not run, this does. */
    private val workManager: WorkManager
        get() = synchronized(TaskScheduler::class.java) {
            // getInstance throws IllegalStateException when WorkManager was never initialised. The
            // lock keeps two threads from both calling initialize, which throws on the second
            // call.
            try {
                WorkManager.getInstance(context)
            } catch (e: IllegalStateException) {
                WorkManager.initialize(context, Configuration.Builder().build())
                WorkManager.getInstance(context)
            }
        }

    /** One-time work, unique under the task's tag (or class name) with the task's policy. */
    fun scheduleTask(task: AppendingTask, data: Data? = null) {
        val request = OneTimeWorkRequest.Builder(BrimevioTaskPerformer::class.java)
        // A null schedule means the work may run as soon as its constraints allow.
        task.schedule?.let { request.setInitialDelay(it.millis, TimeUnit.MILLISECONDS) }
        prepare(request, task, data)
        // Two untagged tasks of the same class share one unique name, so task.policy decides
        // whether the second replaces, keeps or appends to the first.
        workManager.enqueueUniqueWork(workName(task), task.policy, request.build())
    }

    /**
     * Periodic work repeating every [ScheduledTask.repeatInterval] with flex [ScheduledTask.flexTime].
     * With the KEEP policy a task already scheduled is left alone and the skip is logged.
     */
    fun schedulePeriodic(task: ScheduledTask, data: Data? = null) {
        val name = workName(task)
        // get() blocks the calling thread until WorkManager answers. Work counts as present while
        // any entry is enqueued, running or blocked; if every entry succeeded, failed or was
        // cancelled, the task is scheduled again.
        if (task.policy == androidx.work.ExistingPeriodicWorkPolicy.KEEP &&
                workManager.getWorkInfosForUniqueWork(name).get().any { !it.state.isFinished }) {
            Logger.log(Logger.newDebugEntry().addTags("Task").setMessage("Skipping periodic task")
                    .putData("Task name", name)
                    .aggregateOver("skipped_tasks", 1, TimeUnit.SECONDS, SkippedTasksReporter))
            return
        }
        val request = PeriodicWorkRequest.Builder(BrimevioTaskPerformer::class.java,
                task.repeatInterval.millis, TimeUnit.MILLISECONDS,
                task.flexTime.millis, TimeUnit.MILLISECONDS)
        // Lets the work be found by BrimevioTaskPerformer.PERIODIC_TAG, next to any task tag that
        // prepare adds.
        request.addTag(BrimevioTaskPerformer.PERIODIC_TAG)
        prepare(request, task, data)
        workManager.enqueueUniquePeriodicWork(name, task.policy, request.build())
    }

    fun cancelTask(task: BaseTask) {
        // Only work enqueued under the same name is cancelled, so the task must carry the tag or
        // class it was scheduled with.
        workManager.cancelUniqueWork(workName(task))
    }

    private fun workName(task: BaseTask) = task.tag ?: task.taskClass.java.name

    private fun prepare(request: WorkRequest.Builder<*, *>, task: BaseTask, data: Data?) {
        // task.taskType is the required NetworkType, so the work waits until that kind of network
        // is available.
        request.setConstraints(Constraints.Builder().setRequiredNetworkType(task.taskType).build())
        // Task info is put last, so it wins on a key shared with the caller's data: caller {a:1,
        // k:x} plus task {k:y} gives {a:1, k:y}. build() throws when the data exceeds
        // Data.MAX_DATA_BYTES.
        request.setInputData(Data.Builder().putAll(data ?: Data.EMPTY)
                .putAll(StoredTaskInfo.of(task).toData()).build())
        task.backoffPolicy?.let {
            // Retries start from WorkManager's minimum backoff and grow as the policy says.
            // Without a policy, WorkManager's default backoff applies.
            request.setBackoffCriteria(it, WorkRequest.MIN_BACKOFF_MILLIS, TimeUnit.MILLISECONDS)
        }
        task.tag?.let { request.addTag(it) }
    }
}
