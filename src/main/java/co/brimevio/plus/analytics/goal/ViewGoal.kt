/*
 * JSON models for the view conditions of goals, read by Moshi's generated adapters. A field
 * missing from the JSON takes its Kotlin default.
 */
package co.brimevio.plus.analytics.goal

import android.view.View
import app.analytics.goal.ViewType
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A view condition of a goal: the view [viewId] (resource entry name) of [activityClassName], or of
 * the fragment [goalMessageFragmentInfo] in it, must hold one of [targetValues] (any value when empty).
 */
@JsonClass(generateAdapter = true)
data class ViewGoal(
    @Json(name = "view_type") val viewType: ViewType,
    @Json(name = "view_id") val viewId: String,
    @Json(name = "activity") val activityClassName: String,
    @Json(name = "target_values") val targetValues: List<ViewGoalTargetValue> = emptyList(),
    @Json(name = "fragment_info") val goalMessageFragmentInfo: GoalMessageFragmentInfo? = null
) {
    /**
     * isValidView uses isInstance, so a subclass of a ViewType's class counts as valid too.
     */
    companion object {
        /** True for views whose value a view goal can read (a [ViewType]'s class). */
        fun isValidView(view: View) = ViewType.values().any { it.type.isInstance(view) }
    }
}

/**
 * One accepted value, wrapped in JSON as an object with a single value field.
 */
@JsonClass(generateAdapter = true)
data class ViewGoalTargetValue(@Json(name = "value") val value: String)

/**
 * A fragment as the goal message names it: its source class name, the id name of its container
 * and its class name in each app version (version code -> name) for obfuscated builds.
 */
@JsonClass(generateAdapter = true)
data class GoalMessageFragmentInfo(
    @Json(name = "actual_name") val actualName: String,
    @Json(name = "fragment_id") val fragmentId: String,
    @Json(name = "obfuscated_names") val fragmentIdsByVersion: Map<Long, String> = emptyMap()
)
