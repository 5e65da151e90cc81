/*
 * Turns Android activity and fragment lifecycle callbacks into events on the notifiers of an
 * AppLifecycleListener. Activity pause and resume are logged and then passed, with the Activity,
 * to onNext of the matching notifier. Fragment pause and resume pass the Fragment in the same way,
 * but without logging. Fragment events only arrive after onActivityCreated has registered this
 * object with an AppCompat activity's fragment manager, so the activity callbacks must be in place
 * first. Each callback that does work catches any Throwable and logs it wrapped in
 * BrimevioUnhandledException, so a failure in logging or onNext never throws back into the
 * framework callback.
 */
package app.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.logging.Logger
import co.brimevio.plus.utils.BrimevioUnhandledException

/**
 * One instance is both the activity and the fragment callback, so all four kinds of event reach
 * the same listener.
 */
class LifecycleNotifier(
        val appLifecycleListener: AppLifecycleListener
) : FragmentManager.FragmentLifecycleCallbacks(), Application.ActivityLifecycleCallbacks {
    override fun onActivityPaused(activity: Activity) {
        try {
            Logger.infoWithTags("Analytics", "LifeCycleNotifier", "Activity ${activity::class.java.simpleName} was paused.")
            // The Activity instance itself is passed on, so subscribers can match a pause to the
            // earlier resume of the same object.
            appLifecycleListener.pauseNotifier.onNext(activity)
        } catch (e: Throwable) {
            // Because the catch is for Throwable, even Errors stop here, and the callback then
            // returns normally.
            Logger.errorWithThrowable("Analytics", "Unhandled error occurred in Brimevio Main Thread", BrimevioUnhandledException(e))
        }
    }

    override fun onActivityResumed(activity: Activity) {
        try {
            Logger.infoWithTags("Analytics", "LifeCycleNotifier", "Activity ${activity::class.java.simpleName} was resumed.")
            appLifecycleListener.resumeNotifier.onNext(activity)
        } catch (e: Throwable) {
            Logger.errorWithThrowable("Analytics", "Unhandled error occurred in Brimevio Main Thread", BrimevioUnhandledException(e))
        }
    }

    /**
     * Started, destroyed, save-state and stopped events are ignored.
     */
    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    /**
     * Reached only for fragments whose activity passed registration in onActivityCreated, nested
     * fragments included.
     */
    override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
        try {
            appLifecycleListener.fragmentResumeNotifier.onNext(f)
        } catch (e: Throwable) {
            Logger.errorWithThrowable("Analytics", "Unhandled error occurred in Brimevio Main Thread", BrimevioUnhandledException(e))
        }
    }

    override fun onFragmentPaused(fm: FragmentManager, f: Fragment) {
        try {
            appLifecycleListener.fragmentPauseNotifier.onNext(f)
        } catch (e: Throwable) {
            Logger.errorWithThrowable("Analytics", "Unhandled error occurred in Brimevio Main Thread", BrimevioUnhandledException(e))
        }
    }

    companion object {
        /**
         * Lets Java code call LifecycleNotifier.isFragmentVisible without going through Companion.
         */
        @JvmStatic
        fun isFragmentVisible(fragment: Fragment): Boolean {
            // Visible by default; false only when the user-visible hint is off (e.g. a pager's
            // off-screen page), its view is a ViewGroup and it is attached to an activity.
            @Suppress("DEPRECATION")
            if (!fragment.userVisibleHint) {
                val v = fragment.view
                // Example: with the hint off but the view still null (before onCreateView), the
                // result is true; with the hint off, a FrameLayout view and an attached activity,
                // the result is false.
                if (v != null && v is ViewGroup && fragment.activity != null) {
                    return false
                }
            }
            return true
        }
    }

    /**
     * Registers this object for fragment lifecycle callbacks of AppCompat activities.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        try {
            Logger.infoWithTags("Analytics", "LifeCycleNotifier", "Activity ${activity::class.java.simpleName} was created.")
            // Activities that aren't AppCompatActivity still get pause and resume handling; only
            // fragment registration is skipped.
            if (activity !is AppCompatActivity) {
                Logger.warnWithTags("Analytics", "LifeCycleNotifier",
                        "Activity ${activity::class.java.simpleName} is not an AppCompatActivity. Lifecycle of fragments in this activity will be ignored.")
                return
            }
            try {
                // Recursive, so fragments nested in fragments are reported too.
                activity.supportFragmentManager.registerFragmentLifecycleCallbacks(this, true)
            } catch (e: Exception) {
                // The failure is swallowed here, so that activity's fragments simply produce no
                // events.
                Logger.errorWithTags("Analytics", "LifeCycleNotifier",
                        "Error trying to register fragment callbacks for activity",
                        "Activity" to activity::class.java.simpleName)
            }
        } catch (e: Throwable) {
            Logger.errorWithThrowable("Analytics", "Unhandled error occurred in Brimevio Main Thread", BrimevioUnhandledException(e))
        }
    }

}
