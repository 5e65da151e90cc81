/*
 * Sealed root of the goal records, each of which carries a name and the activity class it targets.
 */
package app.analytics.goal

sealed class GoalData {
    abstract val name: String
    abstract val activityClassName: String
}
