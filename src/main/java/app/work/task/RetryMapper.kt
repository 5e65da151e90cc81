package app.work.task

import androidx.work.ListenableWorker

object RetryMapper : l.a.y.e<Throwable, ListenableWorker.Result> {
    /**
     * Every throwable maps to Retry, unlike FailureMapper, which returns Failure.
     */
    override fun f(t: Throwable): ListenableWorker.Result {
        return ListenableWorker.Result.Retry()
    }
}
