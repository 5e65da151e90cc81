package app.lifecycle

import android.app.Activity
import app.analytics.goal.GoalFunnels

class ResumedActivityFilter<T : Any>(appLifecycleListener: AppLifecycleListener): io.reactivex.functions.Predicate<T> {
    override fun test(o: T): Boolean {
        val activity = o as Activity
        // False only when the funnel's last entry is this activity's simple name.
        return !(GoalFunnels.activityFunnel.isNotEmpty() && GoalFunnels.activityFunnel.last() == activity::class.java.simpleName)
    }
}
