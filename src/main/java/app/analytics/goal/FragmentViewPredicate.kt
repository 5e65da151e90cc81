package app.analytics.goal

import android.view.View
import co.brimevio.plus.analytics.goal.ViewGoal
import io.reactivex.functions.Predicate

object FragmentViewPredicate : Predicate<View> {
    /**
     * Views that fail ViewGoal.isValidView are dropped before FragmentViewMapper runs.
     */
    override fun test(view: View) = ViewGoal.isValidView(view)
}
