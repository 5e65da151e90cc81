package app.work.task

import app.logging.AnalyticsLogger

class ErrorLogger<T>(val taskName: String) : l.a.y.d_2<Throwable> {
    /**
     * Only logs the throwable. It does not rethrow or alter it.
     */
    override fun d(e: Throwable) {
        AnalyticsLogger.errorWithThrowable("Task", "Error occurred in task $taskName", e)
    }
}
