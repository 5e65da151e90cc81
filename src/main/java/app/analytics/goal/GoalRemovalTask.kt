/*
 * Deletes the named goals and what is tracked for them: reach entries by name, view keys by parent
 * goal name, then the specs themselves. Missing names only log a warning, e.g. {"a","b"} with only
 * "a" defined removes "a" and warns.
 */
package app.analytics.goal

import app.logging.Logger
import java.util.concurrent.Callable

internal class GoalRemovalTask(private val goalTracker: GoalTracker, private val namesToRemove: Set<String>) : Callable<Unit> {
    override fun call() {
        val goalsToRemove = goalTracker.goals.filter { it.name in namesToRemove }
        if (goalsToRemove.size < namesToRemove.size) {
            Logger.warnWithTags("Analytics", "Goal", "Could not remove some analytics goals since they could not be found")
        }
        goalTracker.reachGoals.keys.filter { it.name in namesToRemove }
                .forEach { goalTracker.reachGoals.remove(it) }
        goalTracker.viewGoals.keys.filter { it.parentGoalName in namesToRemove }
                .forEach { goalTracker.viewGoals.remove(it) }

        goalsToRemove.forEach { goalTracker.goals.remove(it) }
    }
}
