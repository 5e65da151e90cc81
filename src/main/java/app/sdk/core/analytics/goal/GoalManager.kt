/*
 * Tracks analytics goals across screens. initialize builds a GoalTracker, the three checkers and
 * this manager, and hooks goal messages and activity lifecycle callbacks. start then restores
 * stored goals and subscribes to activity and fragment resume events. Each resume updates the
 * shared GoalFunnels, reads the matching view goals and rewatches the buttons of button goals; for
 * a new funnel step it also checks reach goals on the cpu scheduler. A click seen by ClickWatcher
 * runs onButtonClicked, and every check is launched on its own with failures only logged.
 */
package app.sdk.core.analytics.goal

import android.app.Activity
import android.app.Application
import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.fragment.app.Fragment
import app.analytics.ViewFinder
import app.analytics.goal.ActivityGoalChecker
import app.analytics.goal.ActivityNameFilter
import app.analytics.goal.ActivityReachFilter
import app.analytics.goal.ActivityReachMapper
import app.analytics.goal.ButtonClickFilter
import app.analytics.goal.ButtonClickGoalChecker
import app.analytics.goal.ButtonClickGoalData
import app.analytics.goal.ButtonClickMapper
import app.analytics.goal.FragmentGoalChecker
import app.analytics.goal.FragmentGoalFilter
import app.analytics.goal.FragmentInfoFilter
import app.analytics.goal.FragmentInfoResolver
import app.analytics.goal.FragmentReachFilter
import app.analytics.goal.FragmentReachMapper
import app.analytics.goal.GoalData
import app.analytics.goal.GoalFunnels
import app.analytics.goal.GoalTracker
import app.analytics.goal.GoalViewKey
import app.config.ComponentLocator
import app.config.RxSchedulers
import app.di.CoreComponent
import app.lifecycle.AppLifecycleListener
import app.lifecycle.LifecycleNotifier
import app.lifecycle.ResumedActivityFilter
import app.lifecycle.SessionFragmentInfo
import app.logging.Logger
import co.brimevio.plus.analytics.messages.downstream.NewGoalMessage
import co.brimevio.plus.analytics.messages.downstream.RemoveGoalMessage
import goal.handler.GoalMessageHandler
import io.reactivex.Completable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Predicate
import session.id.SessionIdStore

/**
 * Owns the [goalTracker] and checks its goals as the lifecycle events of [lifecycle] come in (on
 * the main thread): a newly entered activity or fragment is added to its funnel, its view goals are
 * read and its reach goals checked; the buttons of button goals are watched for clicks.
 */
internal class GoalManager(
        val goalTracker: GoalTracker,
        private val lifecycle: AppLifecycleListener,
        private val activityGoalChecker: ActivityGoalChecker,
        private val fragmentGoalChecker: FragmentGoalChecker,
        private val buttonClickGoalChecker: ButtonClickGoalChecker
) {
    /**
     * Holds only the two lifecycle subscriptions. Checks started by launch are not added here.
     */
    private val disposables = CompositeDisposable()

    /** Restores the reach and view entries of the stored goals, then follows the lifecycle. */
    fun start() {
        // A copy, so restoring works on a fixed list.
        val stored = goalTracker.goals.toList()
        // Reach entries are added only after the view entries succeed. Errors go to the tracker's
        // GoalErrorHandler.
        goalTracker.addGoals(stored).andThen(goalTracker.addReachGoals(stored))
                .subscribe({}, GoalTracker.GoalErrorHandler(goalTracker))
        // Each resume launches its own check, so a failing check is logged by launch and does not
        // end this subscription.
        disposables.add(lifecycle.resumeNotifier.subscribe({ activity ->
            val entered = ResumedActivityFilter().test(activity)
            launch("activity", onActivityResumed(activity, entered))
        }, { logError(it) }))
        disposables.add(lifecycle.fragmentResumeNotifier.subscribe({ fragment ->
            launch("fragment", onFragmentResumed(fragment))
        }, { logError(it) }))
    }

    /**
     * clear disposes the subscriptions but keeps the composite usable, so start can subscribe
     * again.
     */
    fun stop() = disposables.clear()

    /** [entered]: the activity is not the last one of the funnel, so it is a new step. */
    fun onActivityResumed(activity: Activity, entered: Boolean): Completable {
        // Goals are matched by the activity's simple class name.
        val name = activity.javaClass.simpleName
        val keys = goalTracker.viewGoals.keys.filter { ActivityNameFilter(name).test(it) }
        val readViews = readViews(keys) { GoalTracker.viewGoalsForActivity(it, activity) }
        // Buttons are watched on every resume, new step or not. A view's previous accessibility
        // delegate is replaced by the new ClickWatcher.
        reachGoals().filter { ButtonClickFilter(name).test(it) }.map { ButtonClickMapper.apply(it) }
                .forEach { watchButton(activity, activity.window.decorView, it.buttonID, null) }
        // A repeated resume only reads view goals: the funnel stays as it is and reach goals are
        // not checked again.
        if (!entered) return readViews
        // Appended when this method is called, not when the returned Completable runs. For
        // example, [Main, Cart] with Checkout entered becomes [Main, Cart, Checkout].
        GoalFunnels.activityFunnel = GoalFunnels.activityFunnel + name
        // Reach checks start only after every view read has finished. They run merged, on the cpu
        // scheduler, and defer creates each check at subscription.
        return readViews.andThen(Completable.merge(reachGoals().filter { ActivityReachFilter(name).test(it) }
                .map { Completable.defer(activityGoalChecker.ActivityCheckCallable(ActivityReachMapper.apply(it))) })
                .subscribeOn(RxSchedulers.cpuThread()))
    }

    fun onFragmentResumed(fragment: Fragment): Completable {
        val activity = fragment.activity
        // Fragments with no activity, or that are not visible, are skipped with nothing read or
        // recorded.
        if (activity == null || !LifecycleNotifier.isFragmentVisible(fragment)) return Completable.complete()
        val info = SessionFragmentInfo.of(fragment)
        val keys = goalTracker.viewGoals.keys.filter { FragmentInfoFilter(info).test(it) }
        val readViews = readViews(keys) { GoalTracker.viewGoalsForFragment(it, fragment) }
        reachGoals().filter { FragmentGoalFilter(info).test(it) }.map { ButtonClickMapper.apply(it) }
                .forEach { watchButton(activity, fragment.view, it.buttonID, info) }

        // A funnel is kept per container, keyed by parent and fragment id. For example, parent
        // Main with id content gives "Main/content".
        val container = "${info.parent}/${info.fragmentId}"
        val funnel = GoalFunnels.containerFunnels[container].orEmpty()
        // Funnel [Home, List] with List resumed again changes nothing. Detail entered makes it
        // [Home, List, Detail].
        if (funnel.lastOrNull() == info.fragmentName) return readViews
        GoalFunnels.containerFunnels[container] = funnel + info.fragmentName
        // Keyed by fragment name, it holds the container's funnel as of that fragment's latest
        // entry and is overwritten on each entry.
        GoalFunnels.fragmentFunnels[info.fragmentName] = funnel + info.fragmentName
        // As for activities, reach checks run merged on the cpu scheduler after the view reads,
        // and each checker is told the fragment name.
        return readViews.andThen(Completable.merge(reachGoals().filter { FragmentReachFilter(info).test(it) }
                .map { Completable.defer(fragmentGoalChecker.FragmentCheckCallable(FragmentReachMapper.apply(it), info.fragmentName)) })
                .subscribeOn(RxSchedulers.cpuThread()))
    }

    /**
     * Checks the button goals of the clicked button: reads their view goals in [activity], then
     * sends those reached. [shownIn] is the fragment the button was found in, null at activity level.
     */
    fun onButtonClicked(activity: Activity, buttonId: String, shownIn: SessionFragmentInfo?): Completable {
        val name = activity.javaClass.simpleName
        // A button found in a fragment is matched by that fragment's info; otherwise it is matched
        // by the activity name.
        val matches: Predicate<GoalData> = if (shownIn == null) ButtonClickFilter(name) else FragmentGoalFilter(shownIn)
        // Only button click goals for this exact button id are checked.
        val goals = reachGoals().filter { matches.test(it) }.filterIsInstance<ButtonClickGoalData>().filter { it.buttonID == buttonId }
        // concat checks the goals one after another. Each first reads its own view goals in the
        // activity, then asks the checker whether it was reached.
        return Completable.concat(goals.map { goal ->
            readViews(goal.viewGoalDataList) { GoalTracker.viewGoalsForActivity(it, activity) }
                    .andThen(buttonClickGoalChecker.checkGoalReached(goal))
        })
    }

    /**
     * A copy of the reach goal keys, so filtering works on a fixed list.
     */
    private fun reachGoals(): List<GoalData> = goalTracker.reachGoals.keys.toList()

    /** Reads each view goal on its own, so a view that can't be found only skips that one. */
    private fun readViews(keys: List<GoalViewKey>, read: (List<GoalViewKey>) -> Completable) =
            Completable.merge(keys.map { key ->
                read(listOf(key)).doOnError {
                    // Logged at debug level and then swallowed, so the merge still completes.
                    // Three keys with one missing view give two reads and a normal completion.
                    Logger.debugWithTags("Analytics", "Goal", "View goal could not be read: ${it.message}", "View" to key.viewID)
                }.onErrorComplete()
            })

    private fun watchButton(activity: Activity, root: View?, buttonId: String, shownIn: SessionFragmentInfo?) {
        try {
            // Any exception from finding the view, such as a missing button, is logged at debug
            // level and leaves that goal unwatched.
            ViewFinder.findView(buttonId, root).setAccessibilityDelegate(ClickWatcher {
                launch("button", onButtonClicked(activity, buttonId, shownIn))
            })
        } catch (e: Exception) {
            Logger.debugWithTags("Analytics", "Goal", "Button of button goal not found", "Button" to buttonId)
        }
    }

    /**
     * Subscribes and drops the Disposable, so a running check finishes even after stop.
     */
    private fun launch(kind: String, task: Completable) {
        task.subscribe({}, { Logger.errorWithThrowableAndTags("Analytics", "Goal", "Checking $kind goals failed", it) })
    }

    private fun logError(e: Throwable) = Logger.errorWithThrowableAndTags("Analytics", "Goal", "Lifecycle handling failed", e)

    /** Learns of clicks through the accessibility event every View.performClick sends. */
    class ClickWatcher(private val onClick: () -> Unit) : View.AccessibilityDelegate() {
        // super runs first so the event still reaches accessibility services. Only click events
        // trigger the callback; every other event type passes through.
        override fun sendAccessibilityEvent(host: View, eventType: Int) {
            super.sendAccessibilityEvent(host, eventType)
            if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) onClick()
        }
    }

    companion object {
        /**
         * Builds the goal machinery on [core], registers the goal message handlers and the
         * lifecycle callbacks on the application, and the manager in ComponentLocator. Null when
         * analytics is turned off in the manifest.
         */
        fun initialize(core: CoreComponent): GoalManager? {
            // With analytics off, nothing is built or registered.
            if (!core.getGoalStore().isEnabled) return null
            val postOffice = core.getPostOffice()
            val store = core.getSharedStorage()
            // One SessionIdStore is shared by all three checkers.
            val sessionIdStore = SessionIdStore(store)
            val tracker = GoalTracker(core.getContext(), core.getMoshiProvider(), FragmentInfoResolver(core.getAndroidInfo()), store)
            val lifecycle = AppLifecycleListener()
            val manager = GoalManager(tracker, lifecycle, ActivityGoalChecker(postOffice, sessionIdStore),
                    FragmentGoalChecker(postOffice, sessionIdStore), ButtonClickGoalChecker(postOffice, sessionIdStore))
            // The handler is given the manager, so new and removed goal messages reach it.
            val handler = GoalMessageHandler(postOffice, manager)
            postOffice.registerHandler(NewGoalMessage.Registration(), GoalMessageHandler.NewGoalHandler(handler))
            postOffice.registerHandler(RemoveGoalMessage.Registration(), GoalMessageHandler.RemoveGoalHandler(handler))
            // start subscribes to the listener's notifiers before LifecycleNotifier is registered
            // to feed them.
            manager.start()
            (core.getContext().applicationContext as Application).registerActivityLifecycleCallbacks(LifecycleNotifier(lifecycle))
            // Registered under its class, so other code can look the manager up in
            // ComponentLocator.
            ComponentLocator.register(GoalManager::class.java, manager)
            return manager
        }
    }
}
