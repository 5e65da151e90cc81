package app.analytics.goal

import io.reactivex.functions.Predicate

/**
 * Filter GoalData to spot ActivityReachGoal type data
 */
class ActivityReachFilter(private val activityName: String) : Predicate<GoalData> {
    /**
     * Matches only activity-reach data for this activity.
     */
    override fun test(data: GoalData): Boolean {
        return data is ActivityReachGoalData && data.activityClassName == activityName
    }
}
