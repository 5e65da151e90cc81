package app.analytics.goal

import io.reactivex.functions.Predicate

class ActivityNameFilter(private val activityName: String) : Predicate<GoalViewKey> {
    /**
     * Keeps only activity-level view keys (goalOptions null) for this activity.
     */
    override fun test(data: GoalViewKey): Boolean {
        return data.goalOptions == null
                && data.activityClassName == activityName
    }
}
