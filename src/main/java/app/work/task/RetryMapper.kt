/*
 * Rx function that maps any throwable to a Retry result so WorkManager reschedules the work.
 */
package app.work.task

import androidx.work.ListenableWorker

object RetryMapper : io.reactivex.functions.Function<Throwable, ListenableWorker.Result> {
    override fun apply(t: Throwable): ListenableWorker.Result {
        return ListenableWorker.Result.Retry()
    }
}
