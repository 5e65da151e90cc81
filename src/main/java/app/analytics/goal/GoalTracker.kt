/*
 * Holds the goal definitions and the in-memory tracking maps built from them. Specs come from the
 * PreferenceStore under "defined_goals"; addGoals turns each spec's view goals into GoalViewKey
 * entries, and addReachGoals then builds one reach entry per spec that lists those keys as
 * children, so addGoals must complete before addReachGoals or the child lists come out empty. Both
 * return Completables whose work runs only on subscription. The companion functions find the views
 * for a set of keys in an activity or fragment and run a GoalViewAction for each view that passes
 * GoalViewPredicate.
 */
package app.analytics.goal

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import app.lifecycle.GoalFragmentInfo
import app.analytics.ViewFinder
import app.config.MoshiProvider
import app.logging.Logger
import c.a.a.util.PreferenceStore
import co.brimevio.plus.analytics.goal.ActivityReachGoal
import co.brimevio.plus.analytics.goal.ButtonClickGoal
import co.brimevio.plus.analytics.goal.FragmentReachGoal
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.Consumer
import java.util.concurrent.ConcurrentHashMap

/**
 * Controller of analytics goals
 */
internal class GoalTracker(
        context: Context,
        moshi: MoshiProvider,
        private val goalFragmentObfuscatedNameExtractor: FragmentInfoResolver,
        brimevioStorage: PreferenceStore
) {
    init {
        // Stored specs are read back as the kind their goal_type names.
        moshi.reconfigure { add(GoalSpecAdapterFactory) }
    }

    /**
     * Goal specs read from the PreferenceStore under "defined_goals"; GoalAddConsumer and
     * GoalRemovalTask edit this list, and the loggers report its size.
     */
    val goals = brimevioStorage.getList("defined_goals", GoalSpec::class.java)

    /**
     * Every entry starts as false; keys are tied to their spec through parentGoalName when specs
     * are replaced, removed or collected as reach-goal children.
     */
    var viewGoals: ConcurrentHashMap<GoalViewKey, Boolean> = ConcurrentHashMap()

    /**
     * One entry per reach or button-click goal, keyed by the GoalData built in addReachGoals;
     * entries start as false and are removed by goal name.
     */
    var reachGoals: ConcurrentHashMap<GoalData, Boolean> = ConcurrentHashMap()

    /**
     * Puts a false viewGoals entry for every view goal of every spec. A spec named "signup" with
     * two view goals yields two keys with parent "signup", which addReachGoals later collects.
     * Re-adding an equal key resets it to false.
     */
    fun addGoals(goalSpecs: List<GoalSpec>): Completable {
        return Observable.fromIterable(goalSpecs)
                .doOnNext {
                    val currentSpec = it
                    it.viewGoals.forEach { viewGoal ->
                        val entry = viewGoal.goalMessageFragmentInfo
                        // Fragment info is built only when the view goal names a fragment, with
                        // the name resolved through the FragmentInfoResolver and the view goal's
                        // activity as parent; otherwise null is passed.
                        val goalFragmentInfo = entry?.let {
                            val fnName = goalFragmentObfuscatedNameExtractor.resolveFragment(it)
                            GoalFragmentInfo(
                                    it.actualName,
                                    fnName,
                                    entry.fragmentId,
                                    viewGoal.activityClassName
                            )
                        }
                        viewGoals[GoalViewKey(
                                currentSpec.name,
                                viewGoal.targetValues,
                                viewGoal.viewType,
                                viewGoal.viewId,
                                viewGoal.activityClassName,
                                goalFragmentInfo
                        )] = false
                    }
                }
                .ignoreElements()
    }

    /**
     * Builds one reachGoals entry per activity-reach, fragment-reach or button-click spec, with
     * the viewGoals keys already filed under that spec's name as children; other goal types are
     * skipped. The child list is a snapshot, so view keys added later are not in it.
     */
    fun addReachGoals(goalSpecs: List<GoalSpec>): Completable {
        return Observable.fromIterable(goalSpecs)
                .doOnNext {
                    when (it.goalType) {
                        GoalType.ACTIVITY_REACH -> {
                            // The cast trusts goalType; a mismatch throws inside doOnNext, which
                            // fails the returned Completable and stops the remaining specs.
                            val activityReachGoal = it as ActivityReachGoal
                            val childFragmentGoals = viewGoals.filterKeys { key ->
                                key.parentGoalName == it.name
                            }.keys
                            reachGoals[ActivityReachGoalData(
                                    GoalType.ACTIVITY_REACH,
                                    it.name,
                                    it.activityClassName,
                                    activityReachGoal.activityFunnel,
                                    childFragmentGoals.toList()
                                    )] = false
                        }

                        GoalType.FRAGMENT_REACH -> {
                            val fragmentReachGoal = it as FragmentReachGoal
                            val goalFragmentInfo = GoalFragmentInfo(fragmentReachGoal.goalMessageFragmentInfo.actualName,
                                    goalFragmentObfuscatedNameExtractor.resolveFragment(fragmentReachGoal.goalMessageFragmentInfo),
                                    fragmentReachGoal.goalMessageFragmentInfo.fragmentId,
                                    it.activityClassName
                            )
                            val childFragmentGoals = viewGoals.filterKeys { key ->
                                key.parentGoalName == it.name
                            }.keys
                            reachGoals[FragmentReachGoalData(
                                    GoalType.FRAGMENT_REACH,
                                    fragmentReachGoal.name,
                                    it.activityClassName,
                                    goalFragmentInfo,
                                    fragmentReachGoal.fragmentFunnel,
                                    childFragmentGoals.toList()
                                    )] = false
                        }

                        GoalType.BUTTON_CLICK -> {
                            val buttonClickGoal = it as ButtonClickGoal
                            // Button clicks without fragment info get null here, which is what
                            // ButtonClickFilter and FragmentGoalFilter later tell apart.
                            val goalFragmentInfo = if (buttonClickGoal.goalMessageFragmentInfo != null) {
                                GoalFragmentInfo(buttonClickGoal.goalMessageFragmentInfo.actualName,
                                        goalFragmentObfuscatedNameExtractor.resolveFragment(buttonClickGoal.goalMessageFragmentInfo),
                                        buttonClickGoal.goalMessageFragmentInfo.fragmentId,
                                        it.activityClassName
                                )
                            } else null
                            val childFragmentGoals = viewGoals.filterKeys { key ->
                                key.parentGoalName == it.name
                            }.keys
                            reachGoals[ButtonClickGoalData(
                                    GoalType.BUTTON_CLICK,
                                    it.name,
                                    it.activityClassName,
                                    goalFragmentInfo,
                                    buttonClickGoal.buttonId,
                                    childFragmentGoals.toList()
                                    )] = false
                        }
                        else -> return@doOnNext
                    }
                }
                .ignoreElements()
    }

    /** Logs a failed goal update. */
    class GoalErrorHandler(private val goalTracker: GoalTracker) : Consumer<Throwable> {
        /**
         * Reports the current goal count with the error, so the log shows how many specs were held
         * when the update failed.
         */
        override fun accept(error: Throwable) {
            Logger.errorWithThrowableAndTags("Analytics", "Goal", "Updating analytics goals failed", error,
                    "Number of Goals" to goalTracker.goals.size)
        }
    }

    companion object {
        /**
         * Only keys whose activityClassName equals this activity's simple class name are searched
         * in the activity. Every other key gets a new blank View made with this activity, and that
         * View still goes through GoalViewPredicate.
         */
        fun viewGoalsForActivity(viewGoalDataSet: List<GoalViewKey>,
                                 activity: Activity): Completable {
            // Each key is resolved on its own and merged with flatMapCompletable; an error from
            // any lookup or action ends the whole Completable.
            return Observable.fromIterable(viewGoalDataSet)
                    .flatMapCompletable { viewGoalData ->
                        val viewObservable = if (viewGoalData.activityClassName == activity.javaClass.simpleName) {
                            // A non-null goalOptions sends the lookup through the fragment-aware
                            // finder; activity-level keys use the plain activity search.
                            if (viewGoalData.goalOptions != null) {
                                ViewFinder.findViewInActivityFragment(viewGoalData, activity)
                            } else {
                                ViewFinder.findViewInActivity(viewGoalData, activity)
                            }
                        } else {
                            Single.just(View(activity))
                        }
                        viewObservable.filter(GoalViewPredicate)
                                .flatMapCompletable(GoalViewMapper(viewGoalData))
                    }
        }

        /**
         * Unlike the activity variant, no activity-name check is made: every key is searched in
         * the fragment, and each found view that passes GoalViewPredicate gets its own
         * GoalViewAction.
         */
        fun viewGoalsForFragment(viewGoalDataSet: List<GoalViewKey>,
                                 fragment: Fragment): Completable {
            return Observable.fromIterable(viewGoalDataSet)
                    .flatMapCompletable { viewGoalData ->
                        ViewFinder.findViewInFragment(viewGoalData, fragment)
                                .filter(GoalViewPredicate)
                                .flatMapCompletable(GoalViewMapper(viewGoalData))
                    }
        }
    }
}
