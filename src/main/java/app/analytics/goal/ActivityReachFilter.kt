package app.analytics.goal

import io.reactivex.functions.Predicate

/**
 * Filter GoalData to spot ActivityReachGoal type data
 */
class ActivityReachFilter<T : Any>(private val activityName: String) : Predicate<T> {
    /**
     * Matches only activity-reach data for this activity; items that are not GoalData throw.
     */
    override fun test(t: T): Boolean {
        val data = t as GoalData
        return data is ActivityReachGoalData && data.activityClassName == activityName
    }
}
