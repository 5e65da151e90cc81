/*
 * Casts GoalData already picked by ActivityReachFilter to ActivityReachGoalData; any other subtype
 * throws ClassCastException.
 */
package app.analytics.goal

import io.reactivex.functions.Function

/**
 * Maps GoalData to ActivityReachGoalData type
 */
internal object ActivityReachMapper : Function<GoalData, ActivityReachGoalData> {
    override fun apply(data: GoalData): ActivityReachGoalData {
        return data as ActivityReachGoalData
    }
}
