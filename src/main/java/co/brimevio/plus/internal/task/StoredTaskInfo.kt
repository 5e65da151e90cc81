/*
 * Carries a task's scheduling settings through WorkManager input data under "%"-prefixed keys. of
 * builds the description from a task, toData flattens it with enums stored by name, and fromData
 * rebuilds it with defaults for missing keys. A null schedule is stored as -1 and read back as
 * null.
 */
package co.brimevio.plus.internal.task

import androidx.work.BackoffPolicy
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import app.work.task.BaseTask
import app.work.task.ScheduledTask
import app.work.task.AppendingTask
import c.a.a.util.Duration
import java.util.concurrent.TimeUnit

/**
 * A task's description as stored in its work request's input data under "%" keys; the
 * performer reads it back (through StoredTaskAdapter) to create and run the task.
 */
data class StoredTaskInfo(
        val taskClassName: String,
        val policy: ExistingWorkPolicy,
        val taskType: NetworkType,
        val schedule: Duration? = null,
        val backoffPolicy: BackoffPolicy? = null,
        val maxAttempts: Int = -1,
        val tag: String? = null
) {
    /**
     * Example: a 15-minute schedule is stored as 900000 and read back as Duration(900000,
     * MILLISECONDS). A null backoff policy or tag is written as null.
     */
    fun toData(): Data = Data.Builder()
            .putString(CLASS, taskClassName)
            .putString(POLICY, policy.name)
            .putString(NETWORK, taskType.name)
            .putLong(SCHEDULE, schedule?.millis ?: -1)
            .putString(BACKOFF, backoffPolicy?.name)
            .putInt(MAX_ATTEMPTS, maxAttempts)
            .putString(TAG, tag)
            .build()

    /**
     * In of, the AppendingTask check comes before ScheduledTask, so a task that is both keeps its
     * own policy. A periodic policy name that has no same-named ExistingWorkPolicy constant makes
     * valueOf throw IllegalArgumentException.
     */
    companion object {
        const val CLASS = "%task_class"
        const val POLICY = "%policy"
        const val NETWORK = "%network_type"
        const val SCHEDULE = "%schedule"
        const val BACKOFF = "%backoff_policy"
        const val MAX_ATTEMPTS = "%max_attempts_count"
        const val TAG = "%tag"

        /** Periodic tasks store their KEEP / REPLACE policy under the same name. */
        fun of(task: BaseTask) = StoredTaskInfo(
                task.taskClass.java.name,
                when (task) {
                    is AppendingTask -> task.policy
                    is ScheduledTask -> ExistingWorkPolicy.valueOf(task.policy.name)
                    else -> ExistingWorkPolicy.APPEND
                },
                task.taskType, task.schedule, task.backoffPolicy, task.maxAttempts, task.tag)

        /** Null when [data] holds no task class. */
        fun fromData(data: Data): StoredTaskInfo? {
            // The class name is the only key without a default, because no task can be created
            // without it.
            val className = data.getString(CLASS) ?: return null
            // Missing policy and network keys default to APPEND and NOT_REQUIRED. A stored name
            // that matches no enum constant makes valueOf throw, and any negative schedule becomes
            // null.
            return StoredTaskInfo(
                    className,
                    ExistingWorkPolicy.valueOf(data.getString(POLICY) ?: ExistingWorkPolicy.APPEND.name),
                    NetworkType.valueOf(data.getString(NETWORK) ?: NetworkType.NOT_REQUIRED.name),
                    data.getLong(SCHEDULE, -1).takeIf { it >= 0 }?.let { Duration(it, TimeUnit.MILLISECONDS) },
                    data.getString(BACKOFF)?.let { BackoffPolicy.valueOf(it) },
                    data.getInt(MAX_ATTEMPTS, -1),
                    data.getString(TAG))
        }
    }
}
