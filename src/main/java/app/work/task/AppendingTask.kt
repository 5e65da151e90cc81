/*
 * Base for one-off tasks whose default policy appends to existing unique work.
 */
package app.work.task

abstract class AppendingTask : BaseTask() {
    open val policy: androidx.work.ExistingWorkPolicy
            get() = androidx.work.ExistingWorkPolicy.APPEND
}
