package app.config

import app.logging.Logger
import co.brimevio.plus.utils.BrimevioUnhandledException
import io.reactivex.Scheduler.Worker
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * A worker that wraps [worker] and reports any unhandled error thrown by the runnables scheduled
 * in it together with its name.
 */
class NamedWorker(val name: String, private val worker: Worker) : Worker() {
    /**
     * Delay and unit pass through unchanged; only the runnable is wrapped.
     */
    override fun schedule(
        run: Runnable,
        delay: Long,
        unit: TimeUnit
    ): Disposable = worker.schedule({
            // Errors are logged with the worker's name instead of rethrown, so they never reach
            // RxJava's global error handler.
            try {
                run.run()
            } catch (t: Throwable) {
                Logger.errorWithThrowable("Rx", "Unhandled error occurred in Brimevio $name", BrimevioUnhandledException(t))
            }
        }, delay, unit)

    override fun dispose() {
        worker.dispose()
    }

    override fun isDisposed(): Boolean = worker.isDisposed
}
