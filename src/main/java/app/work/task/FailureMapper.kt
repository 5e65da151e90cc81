/*
 * Rx function that maps any throwable to a Failure worker result and discards the error.
 */
package app.work.task

import androidx.work.ListenableWorker

object FailureMapper : io.reactivex.functions.Function<Throwable, ListenableWorker.Result> {
    override fun apply(t: Throwable): ListenableWorker.Result {
        return ListenableWorker.Result.Failure()
    }
}
