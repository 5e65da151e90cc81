package app.analytics.goal

import android.view.View
import android.widget.Switch
import android.widget.TextView
import java.util.concurrent.Callable

/**
 * Reads the current value of [view] (a switch's checked state, a text view's text) into the view
 * goal key, where the goal checks compare it with the target values.
 */
class GoalViewAction(private val viewGoalData: GoalViewKey, private val view: View) : Callable<Unit> {
    override fun call() {
        viewGoalData.viewValue = if (!viewGoalData.viewType.type.isInstance(view)) null
        else when (viewGoalData.viewType) {
            ViewType.SWITCH -> (view as Switch).isChecked.toString()
            ViewType.TEXT_VIEW -> (view as TextView).text?.toString()
        }
    }
}
