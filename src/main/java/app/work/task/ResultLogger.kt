/*
 * Rx consumer that logs a finished task's outcome by name, together with the WorkManager work id
 * taken from the performer's parameters.
 */
package app.work.task

import androidx.work.ListenableWorker
import app.logging.Logger
import co.brimevio.plus.internal.task.BrimevioTaskPerformer

class ResultLogger(val taskPerformer: BrimevioTaskPerformer, val taskId: String) : io.reactivex.functions.Consumer<ListenableWorker.Result> {
    /**
     * Result types other than Success, Failure and Retry are logged as Unknown instead of raising
     * an error.
     */
    override fun accept(result: ListenableWorker.Result) {
        // Log the result in order to track task results
        val resultName = when(result) {
            is ListenableWorker.Result.Success -> "Success"
            is ListenableWorker.Result.Failure -> "Failure"
            is ListenableWorker.Result.Retry -> "Retry"
            else -> "Unknown"
        }
        // Log task finish
        Logger.trace("Task", "Task $taskId finished with result $resultName",
                "Id" to taskPerformer.workerParameters.id.toString()
        )
    }
}
