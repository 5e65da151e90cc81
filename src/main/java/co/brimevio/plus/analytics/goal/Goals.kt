package co.brimevio.plus.analytics.goal

import app.analytics.goal.GoalSpec
import app.analytics.goal.GoalType
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Reached when [activityClassName] resumes after the activities of [activityFunnel]. */
@JsonClass(generateAdapter = true)
data class ActivityReachGoal(
    @Json(name = "name") override val name: String,
    @Json(name = "activity") override val activityClassName: String,
    @Json(name = "activity_funnel") val activityFunnel: List<String> = emptyList(),
    @Json(name = "view_goals") override val viewGoals: Set<ViewGoal> = emptySet(),
    @Json(name = "goal_type") override val goalType: GoalType = GoalType.ACTIVITY_REACH
) : GoalSpec()

/** Reached when the fragment resumes in [activityClassName] after the fragments of [fragmentFunnel]. */
@JsonClass(generateAdapter = true)
data class FragmentReachGoal(
    @Json(name = "name") override val name: String,
    @Json(name = "activity") override val activityClassName: String,
    @Json(name = "fragment_info") val goalMessageFragmentInfo: GoalMessageFragmentInfo,
    @Json(name = "fragment_funnel") val fragmentFunnel: List<String> = emptyList(),
    @Json(name = "view_goals") override val viewGoals: Set<ViewGoal> = emptySet(),
    @Json(name = "goal_type") override val goalType: GoalType = GoalType.FRAGMENT_REACH
) : GoalSpec()

/** Reached when the button [buttonId] (resource entry name) is clicked, in a fragment if one is named. */
@JsonClass(generateAdapter = true)
data class ButtonClickGoal(
    @Json(name = "name") override val name: String,
    @Json(name = "activity") override val activityClassName: String,
    @Json(name = "button_id") val buttonId: String,
    @Json(name = "fragment_info") val goalMessageFragmentInfo: GoalMessageFragmentInfo? = null,
    @Json(name = "view_goals") override val viewGoals: Set<ViewGoal> = emptySet(),
    @Json(name = "goal_type") override val goalType: GoalType = GoalType.BUTTON_CLICK
) : GoalSpec()
