package app.work.task

import androidx.work.ListenableWorker

object FailureMapper : l.a.y.e<Throwable, ListenableWorker.Result> {
    /**
     * Every throwable, whatever its type, maps to a new Failure.
     */
    override fun f(t: Throwable): ListenableWorker.Result {
        return ListenableWorker.Result.Failure()
    }
}
