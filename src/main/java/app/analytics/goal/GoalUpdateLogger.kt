/*
 * Action that logs the current goal count and the full goal list at info level after goals change.
 */
package app.analytics.goal

import app.logging.Logger
import io.reactivex.functions.Action

internal class GoalUpdateLogger(private val goalTracker: GoalTracker) : Action {
    override fun run() {
        Logger.infoWithTags("Analytics", "Goal", "Analytics goals have been updated",
                "Number of Goals" to goalTracker.goals.size,
                "Goals" to goalTracker.goals
        )
    }
}
