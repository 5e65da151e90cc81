/*
 * Base type for units of work run through WorkManager: perform receives the work's input data and
 * emits the ListenableWorker.Result of the run.
 */
package app.work.task

import androidx.work.Data
import androidx.work.ListenableWorker
import io.reactivex.Single

/**
 * The work a [co.brimevio.plus.internal.task.BrimevioTaskPerformer] runs. Subclasses need a
 * no-argument constructor: the performer creates them from the class name in the work's input.
 */
abstract class WorkerTask {
    abstract fun perform(inputData: Data): Single<ListenableWorker.Result>

    /** Called once a retried run hits the task's maximum attempts; the run then fails. */
    open fun onMaximumRetriesReached(inputData: Data) = Unit
}
