/*
 * Rejects an activity whose simple class name equals the last activityFunnel entry; an empty
 * funnel passes every activity.
 */
package app.lifecycle

import android.app.Activity
import app.analytics.goal.GoalFunnels

class ResumedActivityFilter : io.reactivex.functions.Predicate<Activity> {
    override fun test(activity: Activity): Boolean {
        return !(GoalFunnels.activityFunnel.isNotEmpty() && GoalFunnels.activityFunnel.last() == activity::class.java.simpleName)
    }
}
