/*
 * Supplies the generated Moshi adapter for FragmentReachGoal as a function object that fits any
 * (Moshi) -> JsonAdapter factory slot.
 */
package app.analytics.goal

import co.brimevio.plus.analytics.goal.FragmentReachGoal
import co.brimevio.plus.analytics.goal.FragmentReachGoalJsonAdapter
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

internal object FragmentReachGoalAdapterFactory: (Moshi) -> JsonAdapter<FragmentReachGoal> {
    override fun invoke(moshi: Moshi): FragmentReachGoalJsonAdapter {
        return FragmentReachGoalJsonAdapter(moshi)
    }
}
