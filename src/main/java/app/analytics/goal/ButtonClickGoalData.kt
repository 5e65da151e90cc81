/*
 * Holds a parsed button-click goal: its name, target activity, optional fragment, button id and
 * view conditions.
 */
package app.analytics.goal

import app.lifecycle.GoalFragmentInfo

 internal data class ButtonClickGoalData(
    val goalType: GoalType,
    override val name: String,
    override val activityClassName: String,
    val goalFragmentInfo: GoalFragmentInfo?,
    val buttonID: String,
    var viewGoalDataList: List<GoalViewKey>
): GoalData() {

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
