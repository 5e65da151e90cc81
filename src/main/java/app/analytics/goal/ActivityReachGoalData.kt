/*
 * Holds a parsed activity-reach goal: its name, target activity, expected activity funnel and view
 * conditions.
 */
package app.analytics.goal

 internal data class ActivityReachGoalData(
    val goalType: GoalType,
    override val name: String,
    override val activityClassName: String,
    val activityFunnel: List<String>,
    var viewGoalDataList: List<GoalViewKey>
) : GoalData() {

    /**
     * Equality and hashing use only the name, so any GoalData subtype with the same name counts as
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is GoalData && name == other.name
    }
    override fun hashCode(): Int {
        return name.hashCode()
    }
}
