package app.analytics.goal

import app.logging.AnalyticsLogger
import io.reactivex.functions.Action

class GoalUpdateLogger(private val goalTracker: GoalTracker) : Action {
    override fun run() {
        // Logs the goal count and the full spec list after an update.
        AnalyticsLogger.instance.info("Analytics", "Goal", "Analytics goals have been updated",
                "Number of Goals" to goalTracker.goals.size,
                "Goals" to goalTracker.goals
        )
    }
}
