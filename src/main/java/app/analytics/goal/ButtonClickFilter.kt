package app.analytics.goal

import io.reactivex.functions.Predicate

/**
 * Matches button goals of this activity that have no fragment info; fragment-bound ones belong to
 * FragmentGoalFilter.
 */
class ButtonClickFilter<T : Any>(private val name: String) : Predicate<T> {
    override fun test(t: T): Boolean {
        val data = t as GoalData
        return data is ButtonClickGoalData && data.activityClassName == name
                && data.goalFragmentInfo == null
    }
}
