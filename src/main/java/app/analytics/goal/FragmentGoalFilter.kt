package app.analytics.goal

import app.lifecycle.SessionFragmentInfo
import io.reactivex.functions.Predicate

/**
 * Matches fragment-bound button goals by parent activity, fragment id and fragment name.
 */
class FragmentGoalFilter<T : Any>(private val sessionFragmentInfo: SessionFragmentInfo) : Predicate<T> {
    override fun test(t: T): Boolean {
        val data = t as GoalData
        return data is ButtonClickGoalData
                && data.goalFragmentInfo != null
                && data.activityClassName == sessionFragmentInfo.parent
                && data.goalFragmentInfo.fragmentId == sessionFragmentInfo.fragmentId
                && data.goalFragmentInfo.let {
            // The session name may equal either stored name, so both are compared.
            it.actualName == sessionFragmentInfo.fragmentName || it.obfuscatedName == sessionFragmentInfo.fragmentName
        }
    }
}
