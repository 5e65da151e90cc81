/*
 * Common shape of goal definitions: type, name, target activity class and the set of view goals.
 */
package app.analytics.goal

import co.brimevio.plus.analytics.goal.ViewGoal

abstract class GoalSpec {
    abstract val goalType: GoalType
    abstract val name: String
    abstract val activityClassName: String
    abstract val viewGoals: Set<ViewGoal>
}
