/*
 * Matches fragment-reach data for one session fragment when the parent activity, the fragment id
 * and either recorded fragment name all agree; other GoalData subtypes fail the type check first.
 */
package app.analytics.goal

import app.lifecycle.SessionFragmentInfo
import io.reactivex.functions.Predicate

class FragmentReachFilter(private val sessionFragmentInfo: SessionFragmentInfo) : Predicate<GoalData> {
    override fun test(data: GoalData): Boolean {
        return data is FragmentReachGoalData
                && data.activityClassName == sessionFragmentInfo.parent
                && data.goalFragmentInfo.let {
            it.actualName == sessionFragmentInfo.fragmentName
                    || it.obfuscatedName == sessionFragmentInfo.fragmentName
        } && data.goalFragmentInfo.fragmentId == sessionFragmentInfo.fragmentId
    }
}
