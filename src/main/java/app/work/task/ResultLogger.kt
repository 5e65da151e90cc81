package app.work.task

import androidx.work.ListenableWorker
import app.logging.AnalyticsLogger
import co.brimevio.plus.internal.task.BrimevioTaskPerformer

class ResultLogger(val taskPerformer: BrimevioTaskPerformer, val taskId: String) : l.a.y.d_2<ListenableWorker.Result> {
    override fun d(result: ListenableWorker.Result) {
        // Log the result in order to track task results
        val resultName = when(result) {
            is ListenableWorker.Result.Success -> "Success"
            is ListenableWorker.Result.Failure -> "Failure"
            is ListenableWorker.Result.Retry -> "Retry"
            else -> "Unknown"
        }
        // Log task finish
        AnalyticsLogger.trace("Task", "Task $taskId finished with result $resultName",
                "Id" to taskPerformer.workerParameters.id.toString()
        )
    }
}
