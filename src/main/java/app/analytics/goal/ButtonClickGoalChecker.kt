/*
 * Checks whether a button-click goal's view conditions hold and, if they do, sends a goal-reached
 * message upstream. checkGoalReached wraps ButtonGoalCheckCallable in Completable.defer on the CPU
 * scheduler. Nothing is evaluated until subscription, and each subscription checks the view state
 * again. There is no funnel check here, and the message carries empty funnel lists.
 */
package app.analytics.goal

import session.id.SessionIdStore
import app.config.RxSchedulers
import app.messaging.upstream.ParcelStatus
import app.messaging.upstream.UpstreamMessenger
import app.logging.Logger
import co.brimevio.plus.analytics.messages.upstream.GoalReachedMessage
import io.reactivex.Completable
import java.util.concurrent.Callable
import shared.analytics.goal.helpers.toViewGoals
import shared.analytics.goal.helpers.viewGoalValues
import shared.analytics.goal.helpers.viewGoalsReached

internal class ButtonClickGoalChecker(
    private val postOffice: UpstreamMessenger,
    private val sessionIdProvider: SessionIdStore,
) {
    fun checkGoalReached(goal: ButtonClickGoalData): Completable {
        Logger.traceWithTags("Analytics", "Goal", "Checking whether button goal has been reached")
        // defer makes the check lazy, and subscribeOn runs both the check and the send off the
        // subscribing thread.
        return Completable.defer(ButtonGoalCheckCallable(goal)).subscribeOn(RxSchedulers.cpuThread())
    }

    inner class ButtonGoalCheckCallable(private val goal: ButtonClickGoalData) : Callable<Completable> {
        override fun call(): Completable {
            // When the view conditions are not met, the goal is not reported and the stream
            // completes without error.
            if (!goal.viewGoalDataList.viewGoalsReached()) {
                return Completable.complete()
            }

            return Completable.fromCallable(ButtonGoalReachedCallable())
        }
        inner class ButtonGoalReachedCallable: Callable<Any?> {
            override fun call(): Any? {
                val requestedGoals = goal.viewGoalDataList.viewGoalValues()
                val requestedViewGoals = goal.viewGoalDataList.toViewGoals()

                // Both funnel slots stay empty; only the view goals describe a click goal.
                val goalReachedMessage = GoalReachedMessage(
                    sessionIdProvider.sessionId,
                    GoalType.BUTTON_CLICK,
                    goal.name,
                    requestedGoals,
                    requestedViewGoals,
                    emptyList(),
                    emptyList()
                )
                Logger.infoWithTags(
                    "Analytics", "Goal", "Button goal has been reached",
                    "Session Id" to sessionIdProvider.sessionId
                )
                // An exception here surfaces as an error on the Completable returned by
                // checkGoalReached.
                postOffice.sendMessage(goalReachedMessage, ParcelStatus.SOON)
                return Unit
            }
        }
    }
}
