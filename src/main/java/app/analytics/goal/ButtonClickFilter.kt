/*
 * Keeps button-click data for this activity without fragment info; fragment-scoped clicks belong
 * to FragmentGoalFilter.
 */
package app.analytics.goal

import io.reactivex.functions.Predicate

class ButtonClickFilter(private val name: String) : Predicate<GoalData> {
    override fun test(data: GoalData): Boolean {
        return data is ButtonClickGoalData && data.activityClassName == name
                && data.goalFragmentInfo == null
    }
}
