/*
 * Schedules one-time tasks through a TaskScheduler that is built lazily from the config's context
 * on the first call, so nothing is built if no task is ever scheduled.
 */
package app.sdk.core.base.task

import androidx.work.Data
import app.sdk.core.base.SdkConfig
import app.work.TaskScheduler
import app.work.task.AppendingTask
import c.a.a.util.PreferenceStore

/**
 * Queues the SDK's one-time background tasks (e.g. upstream sending) with WorkManager through
 * [TaskScheduler]; each task gets the SDK config before it is queued.
 */
class MessageQueue(private val config: SdkConfig, store: PreferenceStore) {
    private val scheduler by lazy { TaskScheduler(config.context) }

    fun scheduleTask(task: AppendingTask, data: Data? = null) {
        // The config is attached before scheduling, so the task has it when it is queued.
        task.brimevioConfig = config
        scheduler.scheduleTask(task, data)
    }
}
