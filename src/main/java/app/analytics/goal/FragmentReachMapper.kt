/*
 * Casts GoalData that passed FragmentReachFilter to FragmentReachGoalData; other subtypes throw.
 */
package app.analytics.goal

import io.reactivex.functions.Function

internal object FragmentReachMapper : Function<GoalData, FragmentReachGoalData> {
    override fun apply(data: GoalData): FragmentReachGoalData {
        return data as FragmentReachGoalData
    }
}
