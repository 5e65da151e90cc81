package app.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.utils.log.Logger
import co.brimevio.plus.utils.BrimevioUnhandledException
import j.b.k.h
import j.k.a.j_2
import j.k.a.k_2

class LifecycleNotifier(
        val appLifecycleListener: AppLifecycleListener
) : j_2.a(), Application.ActivityLifecycleCallbacks {
    override fun onActivityPaused(activity: Activity) {
        try {
            Logger.instance.info("Analytics", "LifeCycleNotifier", "Activity ${activity::class.java.simpleName} was paused.")
            appLifecycleListener.pauseNotifier.d(activity)
        } catch (e: Throwable) {
            // Catching Throwable keeps any listener failure from escaping into the host's
            // lifecycle dispatch.
            Logger.instance.fatal("Unhandled error occurred in Brimevio Main Thread", BrimevioUnhandledException(e))
        }
    }

    override fun onActivityResumed(activity: Activity) {
        try {
            Logger.instance.info("Analytics", "LifeCycleNotifier", "Activity ${activity::class.java.simpleName} was resumed.")
            appLifecycleListener.resumeNotifier.d(activity)
        } catch (e: Throwable) {
            Logger.instance.fatal("Unhandled error occurred in Brimevio Main Thread", BrimevioUnhandledException(e))
        }
    }

    /**
     * Started, stopped, destroyed and save-state events are no-ops; only create, resume and pause
     * are handled.
     */
    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    companion object {
        @JvmStatic
        fun isFragmentVisible(fragment: Fragment): Boolean {
            // Visible by default; false only when o is false, G is a ViewGroup and f() is
            // non-null.
            if (!fragment.o) {
                val v = fragment.G
                if (v != null && v is ViewGroup && fragment.f() != null) {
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
            Logger.instance.info("Analytics", "LifeCycleNotifier", "Activity ${activity::class.java.simpleName} was created.")
            // Activities that aren't h still get pause and resume handling; only fragment
            // registration is skipped.
            if (activity !is h) {
                Logger.instance.warn("Analytics", "LifeCycleNotifier",
                        "Activity ${activity::class.java.simpleName} is not an AppCompatActivity. Lifecycle of fragments in this activity will be ignored.")
                return
            }
            try {
                // This registration runs before the cast below, so it stays in place even if the
                // cast fails.
                activity.m().e(this)
                val android_support_v4_app_FragmentManager_mLifecycleCallbacks = (activity.m() as k_2).o

                android_support_v4_app_FragmentManager_mLifecycleCallbacks.add(k_2.f(this, true))
            } catch (e: Exception) {
                Logger.instance.error("Analytics", "LifeCycleNotifier",
                        "Error trying to register fragment callbacks for activity",
                        "Activity" to activity::class.java.simpleName)
            }
        } catch (e: Throwable) {
            Logger.instance.fatal("Unhandled error occurred in Brimevio Main Thread", BrimevioUnhandledException(e))
        }
    }

}
