package app.analytics.goal

import app.lifecycle.GoalFragmentInfo
import co.brimevio.plus.analytics.goal.ViewGoalTargetValue

/**
 * Equality and hash use only viewID, activityClassName, parentGoalName and goalOptions.
 * parentGoalName is a var, so changing it while the key is in a hash set or map changes its hash.
 */
class GoalViewKey(
    var parentGoalName: String,
    val targetValues: List<ViewGoalTargetValue>,
    val viewType: ViewType,
    val viewID: String,
    val activityClassName: String,
    val goalOptions: GoalFragmentInfo? = null
) {
    /** The value last read from the view (GoalViewAction); null until read. */
    var viewValue: String? = null

    override fun equals(other: Any?) = other is GoalViewKey &&
            viewID == other.viewID &&
            activityClassName == other.activityClassName &&
            parentGoalName == other.parentGoalName &&
            ((goalOptions == null && other.goalOptions == null) ||
                    goalOptions == other.goalOptions)

    override fun hashCode(): Int {
        var result = viewID.hashCode()
        result = 31 * result + activityClassName.hashCode()
        // goalOptions only takes part in the hash when it is set
        if (goalOptions != null) result = 31 * result + goalOptions.hashCode()
        result = 31 * result + parentGoalName.hashCode()
        return result
    }
}
