package app.analytics.goal

import io.reactivex.functions.Function

internal object ButtonClickMapper : Function<GoalData, ButtonClickGoalData> {
    /**
     * Expects items that passed ButtonClickFilter or FragmentGoalFilter; any other GoalData type throws.
     */
    override fun apply(data: GoalData): ButtonClickGoalData {
        return data as ButtonClickGoalData
    }
}
