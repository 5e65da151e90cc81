/*
 * Supplies the generated Moshi adapter for ActivityReachGoal as a function object that fits any
 * (Moshi) -> JsonAdapter factory slot.
 */
package app.analytics.goal

import co.brimevio.plus.analytics.goal.ActivityReachGoal
import co.brimevio.plus.analytics.goal.ActivityReachGoalJsonAdapter
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

internal object ActivityReachGoalAdapterFactory: (Moshi) -> JsonAdapter<ActivityReachGoal> {
    override fun invoke(moshi: Moshi): ActivityReachGoalJsonAdapter {
        return ActivityReachGoalJsonAdapter(moshi)
    }
}
