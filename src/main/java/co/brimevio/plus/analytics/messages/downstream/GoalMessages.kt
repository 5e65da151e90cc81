/*
 * Downstream messages that add or remove goals. Each nested Registration ties a numeric message
 * type to the class's generated JSON adapter. Goal lists missing from the JSON decode as empty.
 */
package co.brimevio.plus.analytics.messages.downstream

import app.messaging.upstream.MessageType
import co.brimevio.plus.analytics.goal.ActivityReachGoal
import co.brimevio.plus.analytics.goal.ButtonClickGoal
import co.brimevio.plus.analytics.goal.FragmentReachGoal
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Defines goals: [goals] activity-reach, [viewGoals] button-click, [fragmentGoals] fragment-reach. */
@JsonClass(generateAdapter = true)
class NewGoalMessage(
    @Json(name = "goals") val goals: List<ActivityReachGoal> = emptyList(),
    @Json(name = "view_goals") val viewGoals: List<ButtonClickGoal> = emptyList(),
    @Json(name = "fragment_goals") val fragmentGoals: List<FragmentReachGoal> = emptyList()
) {
    class Registration : MessageType<NewGoalMessage>(40, ::NewGoalMessageJsonAdapter)
}

/** Removes the goals named [goalNames]. */
@JsonClass(generateAdapter = true)
class RemoveGoalMessage(@Json(name = "goal_names") val goalNames: Set<String>) {
    /**
     * Goals are removed by their names, so a goal's name is what identifies it here.
     */
    class Registration : MessageType<RemoveGoalMessage>(41, ::RemoveGoalMessageJsonAdapter)
}
