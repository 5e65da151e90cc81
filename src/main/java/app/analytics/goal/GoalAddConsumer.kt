/*
 * Replaces or adds one goal spec by name. A same-named spec is dropped first, along with the reach
 * entries and view keys filed under its name, and then the new spec is appended.
 */
package app.analytics.goal

import io.reactivex.functions.Consumer

internal class GoalAddConsumer(private val goalTracker: GoalTracker) : Consumer<GoalSpec> {
    override fun accept(newSpec: GoalSpec) {
        val existingGoals = goalTracker.goals.filter {
            newSpec.name == it.name
        }
        if (existingGoals.isNotEmpty()) {
            // Only the first same-named spec is removed; any further duplicates stay in goals.
            goalTracker.goals.remove(existingGoals[0])
            val removedGoalsInReachGoals = goalTracker.reachGoals.filterKeys {
                it.name == existingGoals[0].name
            }.keys

            // Goals stored before the reach entries were restored may have none.
            removedGoalsInReachGoals.forEach { goalTracker.reachGoals.remove(it) }
            val removedGoalsInViewGoals = goalTracker.viewGoals.filterKeys {
                it.parentGoalName == existingGoals[0].name
            }.keys

            removedGoalsInViewGoals.forEach {
                goalTracker.viewGoals.remove(it)
            }

        }
        goalTracker.goals.add(newSpec)
    }
}
