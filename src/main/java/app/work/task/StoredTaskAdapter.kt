/*
 * Presents stored task info as an appending task by forwarding each setting from the stored
 * record.
 */
package app.work.task

import co.brimevio.plus.internal.task.StoredTaskInfo
import kotlin.reflect.KClass

class StoredTaskAdapter(val task: StoredTaskInfo): AppendingTask() {
    override val policy get() = task.policy
    override val schedule get() = task.schedule
    override val backoffPolicy get() = task.backoffPolicy
    override val maxAttempts get() = task.maxAttempts
    override val taskType get() = task.taskType
    /**
     * Loads the worker class from its stored name on every read, and an unknown name throws
     * ClassNotFoundException.
     */
    override val taskClass: KClass<out WorkerTask>
        get() = Class.forName(task.taskClassName).kotlin as KClass<out WorkerTask>
    override val tag get() = task.tag
}
