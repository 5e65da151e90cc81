/*
 * Handles downstream goal messages by starting background Rx chains on the GoalTracker held by the
 * GoalManager. NewGoalHandler merges all goal kinds into one list and feeds each goal through
 * GoalAddConsumer. It then adds the goals and their reach goals, logs on success and sends
 * failures to GoalErrorHandler. RemoveGoalHandler runs one GoalRemovalTask for the named goals.
 * Both nested handlers are function objects that hold the outer instance, and each invoke returns
 * right after subscribing.
 */
package goal.handler

import app.sdk.core.analytics.goal.GoalManager
import app.analytics.goal.GoalAddConsumer
import app.analytics.goal.GoalRemovalTask
import app.analytics.goal.GoalSpec
import app.analytics.goal.GoalTracker
import app.analytics.goal.GoalUpdateLogger
import app.config.RxSchedulers
import app.messaging.upstream.UpstreamMessenger
import app.sdk.core.utils.extensions.subscribeLogged
import co.brimevio.plus.analytics.messages.downstream.NewGoalMessage
import co.brimevio.plus.analytics.messages.downstream.RemoveGoalMessage
import io.reactivex.Completable
import io.reactivex.Observable

internal class GoalMessageHandler(val postOffice: UpstreamMessenger,
                                  val goalManager: GoalManager) {
    internal class NewGoalHandler(private val handler: GoalMessageHandler)
        : (NewGoalMessage) -> Unit {
        override fun invoke(message: NewGoalMessage) {
            with(handler) {
                // The combined list keeps plain goals first, then view goals, then fragment goals;
                // every later step receives this same list.
                val allGoals = mutableListOf<GoalSpec>()
                allGoals.addAll(message.goals)
                allGoals.addAll(message.viewGoals)
                allGoals.addAll(message.fragmentGoals)
                val goalTracker = goalManager.goalTracker
                // Every goal goes through GoalAddConsumer on the CPU scheduler. ignoreElements
                // turns this into a Completable, so the steps below start only after all goals
                // have been consumed.
                var saveGoalsTask = Observable.fromIterable(allGoals)
                        .subscribeOn(RxSchedulers.cpuThread())
                        .observeOn(RxSchedulers.cpuThread())
                        .doOnNext(GoalAddConsumer(goalTracker))
                        .ignoreElements()

                // andThen starts addGoals, and then addReachGoals, only after the previous step
                // completes. An error at any point skips the remaining steps and GoalUpdateLogger,
                // and triggers GoalErrorHandler.
                saveGoalsTask = saveGoalsTask
                        .andThen(goalTracker.addGoals(allGoals))
                        .andThen(goalTracker.addReachGoals(allGoals))
                        .doOnComplete(GoalUpdateLogger(goalTracker))
                        .doOnError(GoalTracker.GoalErrorHandler(goalTracker))

                // Nothing in the chain runs until this subscription.
                saveGoalsTask.subscribeLogged("Goal")
            }
        }

    }

    internal class RemoveGoalHandler(private val handler: GoalMessageHandler)
        : (RemoveGoalMessage) -> Unit {
        override fun invoke(msg: RemoveGoalMessage) {
            with(handler) {
                val goalTracker = goalManager.goalTracker
                // GoalRemovalTask runs once on the CPU scheduler; invoke does not wait for it.
                Completable.fromCallable(GoalRemovalTask(goalTracker, msg.goalNames))
                    .subscribeOn(RxSchedulers.cpuThread())
                    .observeOn(RxSchedulers.cpuThread())
                    .subscribeLogged("Goal")
            }
        }
    }
}
