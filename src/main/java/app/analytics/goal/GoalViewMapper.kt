/*
 * Turns each found view into a Completable that runs GoalViewAction for that view and its key when
 * subscribed.
 */
package app.analytics.goal

import android.view.View
import io.reactivex.Completable
import io.reactivex.functions.Function

class GoalViewMapper(private val viewGoalData: GoalViewKey) : Function<View, Completable> {
    override fun apply(view: View): Completable {
        return Completable.fromCallable(GoalViewAction(viewGoalData, view))
    }

}
