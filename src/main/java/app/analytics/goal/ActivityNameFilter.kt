package app.analytics.goal

import io.reactivex.functions.Predicate

class ActivityNameFilter<T : Any>(private val activityName: String) : Predicate<T> {
    /**
     * Keeps only activity-level view keys (goalOptions null) for this activity; items that are not
     * GoalViewKey throw.
     */
    override fun test(t: T): Boolean {
        val data = t as GoalViewKey
        return data.goalOptions == null
                && data.activityClassName == activityName
    }
}
