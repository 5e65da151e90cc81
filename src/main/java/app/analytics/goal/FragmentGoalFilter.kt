/*
 * Matches button-click data bound to one session fragment: it needs fragment info, the same parent
 * activity and fragment id, and a fragment name equal to either recorded name.
 */
package app.analytics.goal

import app.lifecycle.SessionFragmentInfo
import io.reactivex.functions.Predicate

class FragmentGoalFilter(private val sessionFragmentInfo: SessionFragmentInfo) : Predicate<GoalData> {
    override fun test(data: GoalData): Boolean {
        return data is ButtonClickGoalData
                && data.goalFragmentInfo != null
                && data.activityClassName == sessionFragmentInfo.parent
                && data.goalFragmentInfo.fragmentId == sessionFragmentInfo.fragmentId
                && data.goalFragmentInfo.let {
            it.actualName == sessionFragmentInfo.fragmentName || it.obfuscatedName == sessionFragmentInfo.fragmentName
        }
    }
}
