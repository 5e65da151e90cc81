/*
 * Holds a parsed fragment-reach goal: its name, target activity, required fragment info, expected
 * fragment funnel and view conditions.
 */
package app.analytics.goal

import app.lifecycle.GoalFragmentInfo

 internal data class FragmentReachGoalData(
    val goalType: GoalType,
    override val name: String,
    override val activityClassName: String,
    val goalFragmentInfo: GoalFragmentInfo,
    val fragmentFunnel: List<String>,
    var viewGoalDataList: List<GoalViewKey>
) : GoalData() {

     /**
      * Equality and hashing use only the name, so this matches any GoalData subtype that has the
      * same name.
      */
     override fun equals(other: Any?): Boolean {
         return other is GoalData && name == other.name
     }
     override fun hashCode(): Int {
         return name.hashCode()
     }
}
