/*
 * Decides whether a fragment-reach goal is met for a given fragment and sends a goal-reached
 * message upstream when it is. FragmentCheckCallable returns an empty completion if the view
 * conditions are not reached or if the goal's fragment funnel differs from the funnel stored in
 * GoalFunnels.fragmentFunnels under fragmentName. It returns an error if no funnel is stored under
 * that key. Otherwise it returns a Completable that runs FragmentReachedCallable to build and
 * queue the message.
 */
package app.analytics.goal

import session.id.SessionIdStore
import app.messaging.upstream.ParcelStatus
import app.messaging.upstream.UpstreamMessenger
import app.logging.Logger
import co.brimevio.plus.analytics.AnalyticsException
import co.brimevio.plus.analytics.messages.upstream.GoalReachedMessage
import io.reactivex.Completable
import java.util.concurrent.Callable
import shared.analytics.goal.helpers.matchesFunnel
import shared.analytics.goal.helpers.toViewGoals
import shared.analytics.goal.helpers.viewGoalValues
import shared.analytics.goal.helpers.viewGoalsReached

internal class FragmentGoalChecker(
    private val postOffice: UpstreamMessenger,
    private val sessionIdProvider: SessionIdStore
) {

    inner class FragmentCheckCallable(
        private val goalData: FragmentReachGoalData,
        private val fragmentName: String
    ):Callable<Completable> {
        override fun call(): Completable {
            if (!goalData.viewGoalDataList.viewGoalsReached()) {
                return Completable.complete()
            }

            // A missing funnel counts as an error rather than a mismatch, so the caller gets an
            // AnalyticsException that names the key; the elvis return leaves call at once.
            GoalFunnels.fragmentFunnels[fragmentName] ?:
                return Completable.error(
                    AnalyticsException("Getting fragmentReachGoal fragment's funnel failed. The value is null",
                        "Key" to fragmentName)
                )

            if (
                !goalData.fragmentFunnel.matchesFunnel(GoalFunnels.fragmentFunnels[fragmentName])
            ) return Completable.complete()


            return Completable.fromCallable(FragmentReachedCallable())
        }
        inner class FragmentReachedCallable: Callable<Any?> {
            /**
             * This returns Unit implicitly, since fromCallable only needs the call to finish
             * without throwing.
             */
            override fun call() {
                val requestedGoals = goalData.viewGoalDataList.viewGoalValues()
                val requestedViewGoals = goalData.viewGoalDataList.toViewGoals()
                // The message carries both the current activity funnel and this fragment's funnel,
                // which is looked up again at this point rather than reused from the check.
                val goalReachedMessage = GoalReachedMessage(
                    sessionIdProvider.sessionId,
                    GoalType.FRAGMENT_REACH,
                    goalData.name,
                    requestedGoals,
                    requestedViewGoals,
                    GoalFunnels.activityFunnel,
                    GoalFunnels.fragmentFunnels[fragmentName]!!
                )
                Logger.infoWithTags(
                    "Analytics", "Goal", "Fragment goal has been reached",
                    "Session Id" to sessionIdProvider.sessionId
                )
                // An exception thrown by sendMessage becomes an error on the Completable.
                postOffice.sendMessage(goalReachedMessage, ParcelStatus.SOON)
            }
        }
    }
}
