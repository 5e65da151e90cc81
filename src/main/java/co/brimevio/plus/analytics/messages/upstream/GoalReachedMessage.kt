/*
 * Upstream report of a reached goal, serialised by its generated Moshi adapter and sent as a
 * BaseParcel of TYPE. The values in viewGoalValues may be null, and both funnels are sent as
 * ordered lists.
 */
package co.brimevio.plus.analytics.messages.upstream

import app.analytics.goal.GoalType
import app.messaging.upstream.BaseParcel
import co.brimevio.plus.analytics.goal.ViewGoal
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Sent when a goal is reached: the goal, the values its view goals held ([viewGoalValues], view id
 * to value) and the activity and fragment funnels at that moment.
 */
@JsonClass(generateAdapter = true)
class GoalReachedMessage(
    @Json(name = "session_id") val sessionId: String,
    @Json(name = "type") val goalType: GoalType,
    @Json(name = "name") val name: String,
    @Json(name = "view_goal_values") val viewGoalValues: Map<String, String?>,
    @Json(name = "view_goals") val viewGoals: List<ViewGoal>,
    @Json(name = "activity_funnel") val activityFunnel: List<String>,
    @Json(name = "fragment_funnel") val fragmentFunnel: List<String>
) : BaseParcel<GoalReachedMessage>(TYPE, ::GoalReachedMessageJsonAdapter) {
    companion object {
        /**
         * Type number passed to BaseParcel together with the generated adapter.
         */
        const val TYPE = 42
    }
}
