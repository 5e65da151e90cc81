/*
 * Keeps only views that ViewGoal.isValidView accepts, before any GoalViewAction runs.
 */
package app.analytics.goal

import android.view.View
import co.brimevio.plus.analytics.goal.ViewGoal
import io.reactivex.functions.Predicate

object GoalViewPredicate : Predicate<View> {
    override fun test(view: View) = ViewGoal.isValidView(view)
}
