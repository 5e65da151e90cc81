/*
 * Supplies the generated Moshi adapter for ButtonClickGoal as a function object that fits any
 * (Moshi) -> JsonAdapter factory slot.
 */
package app.analytics.goal

import co.brimevio.plus.analytics.goal.ButtonClickGoal
import co.brimevio.plus.analytics.goal.ButtonClickGoalJsonAdapter
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

internal object ButtonClickGoalAdapterFactory: (Moshi) -> JsonAdapter<ButtonClickGoal> {
    override fun invoke(moshi: Moshi): ButtonClickGoalJsonAdapter {
        return ButtonClickGoalJsonAdapter(moshi)
    }
}
