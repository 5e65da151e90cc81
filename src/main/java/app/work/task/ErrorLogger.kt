/*
 * Rx consumer that logs any error a task raises, tagged with its name.
 */
package app.work.task

import app.logging.Logger

class ErrorLogger(val taskName: String) : io.reactivex.functions.Consumer<Throwable> {
    override fun accept(e: Throwable) {
        Logger.errorWithThrowable("Task", "Error occurred in task $taskName", e)
    }
}
