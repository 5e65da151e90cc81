/*
 * Pure checks over goal data: a suffix match of a funnel against screen names, plus tests and
 * conversions over GoalViewKey lists.
 */
package shared.analytics.goal.helpers

import app.analytics.goal.GoalViewKey
import co.brimevio.plus.analytics.goal.GoalMessageFragmentInfo
import co.brimevio.plus.analytics.goal.ViewGoal

/**
 * A goal's funnel (this list) matches when it is empty or when the screens last shown, [current],
 * end with it.
 */
fun List<String>.matchesFunnel(current: List<String>?): Boolean {
    if (isEmpty()) return true
    // Example: funnel [B, C] against [A, B, C] compares the last two entries, [B, C], and matches;
    // against [C] or null it fails.
    return current != null && current.size >= size && current.subList(current.size - size, current.size) == this
}

/** True when every view goal has been read and holds one of its target values (any, if none). */
fun List<GoalViewKey>.viewGoalsReached(): Boolean = all { key ->
    val value = key.viewValue
    // An empty key list counts as reached, because all is true when there are no elements.
    value != null && (key.targetValues.isEmpty() || key.targetValues.any { it.value == value })
}

/** View id to the value last read from that view. */
fun List<GoalViewKey>.viewGoalValues(): Map<String, String?> = associate { it.viewID to it.viewValue }

fun List<GoalViewKey>.toViewGoals(): List<ViewGoal> = map { key ->
    ViewGoal(key.viewType, key.viewID, key.activityClassName, key.targetValues,
            key.goalOptions?.let { GoalMessageFragmentInfo(it.actualName, it.fragmentId) })
}
