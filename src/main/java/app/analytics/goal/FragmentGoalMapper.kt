package app.analytics.goal

import io.reactivex.functions.Function

internal object FragmentGoalMapper : Function<GoalData, ButtonClickGoalData> {
    /**
     * Expects items that passed FragmentGoalFilter; any other type throws ClassCastException.
     */
    override fun apply(data: GoalData): ButtonClickGoalData {
        return data as ButtonClickGoalData
    }
}
