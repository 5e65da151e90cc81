/*
 * Keeps fragment-level view keys whose goalOptions match the session fragment's id and either
 * recorded name; activity-level keys (null goalOptions) are rejected, and the parent activity is
 * not compared.
 */
package app.analytics.goal

import app.lifecycle.SessionFragmentInfo
import io.reactivex.functions.Predicate

class FragmentInfoFilter(private val sessionFragmentInfo: SessionFragmentInfo) : Predicate<GoalViewKey> {
    override fun test(data: GoalViewKey): Boolean {
        return data.goalOptions != null
                && data.goalOptions.fragmentId == sessionFragmentInfo.fragmentId
                && data.goalOptions.let {
            it.actualName == sessionFragmentInfo.fragmentName
                    || it.obfuscatedName == sessionFragmentInfo.fragmentName
        }
    }
}
