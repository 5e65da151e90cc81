/*
 * Decides whether an activity-reach goal is met and, if it is, sends a goal-reached message
 * upstream. ActivityCheckCallable returns a Completable, so the checks run when its call is
 * invoked. It returns an empty completion unless the view goal helper reports the view goals
 * reached and the goal's activity funnel matches the shared GoalFunnels.activityFunnel. When both
 * checks pass, it returns a Completable that runs ActivityReachedCallable to build the message
 * from the goal data and the current session id and queue it.
 */
package app.analytics.goal

import session.id.SessionIdStore
import app.messaging.upstream.ParcelStatus
import app.messaging.upstream.UpstreamMessenger
import app.logging.Logger
import co.brimevio.plus.analytics.messages.upstream.GoalReachedMessage
import io.reactivex.Completable
import java.util.concurrent.Callable
import shared.analytics.goal.helpers.matchesFunnel
import shared.analytics.goal.helpers.toViewGoals
import shared.analytics.goal.helpers.viewGoalValues
import shared.analytics.goal.helpers.viewGoalsReached

internal class ActivityGoalChecker(
    private val postOffice: UpstreamMessenger,
    private val sessionIdProvider: SessionIdStore
) {

    inner class ActivityCheckCallable(private val goalData: ActivityReachGoalData) : Callable<Completable> {
        override fun call(): Completable {
            if (!goalData.viewGoalDataList.viewGoalsReached()) {
                return Completable.complete()
            }

            // The goal's funnel is compared against the live shared GoalFunnels.activityFunnel at
            // call time, so the result depends on the navigation recorded up to that moment.
            if (!goalData.activityFunnel.matchesFunnel(GoalFunnels.activityFunnel)) return Completable.complete()

            // fromCallable delays building and sending until subscription; the Unit it emits is
            // dropped and only completion matters.
            return Completable.fromCallable(ActivityReachedCallable())
        }

        inner class ActivityReachedCallable: Callable<Any?> {
            override fun call(): Any? {
                val requestedGoals = goalData.viewGoalDataList.viewGoalValues()
                val requestedViewGoals = goalData.viewGoalDataList.toViewGoals()
                // The activity funnel fills the funnel slot; the last list, which the fragment
                // checker fills with a fragment funnel, is left empty here.
                val goalReachedMessage = GoalReachedMessage(
                    sessionIdProvider.sessionId,
                    GoalType.ACTIVITY_REACH,
                    goalData.name,
                    requestedGoals,
                    requestedViewGoals,
                    GoalFunnels.activityFunnel,
                    emptyList()
                )
                Logger.infoWithTags(
                    "Analytics", "Goal", "Activity goal has been reached",
                    "Session Id" to sessionIdProvider.sessionId
                )
                // An exception thrown by sendMessage makes the returned Completable end with an
                // error.
                postOffice.sendMessage(goalReachedMessage, ParcelStatus.SOON)
                return Unit
            }
        }
    }
}
