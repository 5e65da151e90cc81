package app.core

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.auth.AuthPrefs
import app.register.LoadingDialogFragment
import com.google.android.material.snackbar.Snackbar
import com.valsanex.app.App
import com.valsanex.app.R
import d.e.a.c.f
import d.e.a.c.u.h
import j.k.a.e
import j.k.a.k_2
import j.k.a.r_2
import java.util.Collections
import o.d0
import o.t
import o.w
import o.x
import o.z

object UiHelper {

    /**
     * Adds form-encoded Content-Type and X-Requested-With to every request, plus a bearer token
     * when one is stored. Throws IllegalStateException if AuthPrefs was never initialised.
     */
    object AuthInterceptor : t {
        override fun a(chain: t.a): d0 {
            val realChain = chain as o.i0.f.f
            val originalRequest = realChain.f
            val builder = z.a(originalRequest)
            builder.a("Content-Type", "application/x-www-form-urlencoded")
            builder.a("X-Requested-With", "XMLHttpRequest")
            val prefs = AuthPrefs.instance
                ?: throw IllegalStateException("you should call method init on Prefs first")
            if (prefs.token != null) {
                val headerPrefs = AuthPrefs.instance
                    ?: throw IllegalStateException("you should call method init on Prefs first")
                builder.a("Authorization", "Bearer ${headerPrefs.token}")
            }
            // Proceeds with the rebuilt request, passing the chain's other fields through
            // unchanged.
            return realChain.b(builder.b(), realChain.b, realChain.c, realChain.d_5)
        }
    }

    @JvmStatic
    fun createHttpClient(): w {
        val builder = w.b()
        // only HTTP/1.1 is allowed
        val protocols = ArrayList<x?>(Collections.singletonList(x.HTTP_1_1))
        // These checks enforce the protocol-list rules; with the list fixed to HTTP/1.1, none of
        // them throws.
        if (!protocols.contains(x.H2_PRIOR_KNOWLEDGE) && !protocols.contains(x.HTTP_1_1)) {
            throw IllegalArgumentException("protocols must contain h2_prior_knowledge or http/1.1: $protocols")
        }
        if (protocols.contains(x.H2_PRIOR_KNOWLEDGE) && protocols.size > 1) {
            throw IllegalArgumentException("protocols containing h2_prior_knowledge cannot use other protocols: $protocols")
        }
        if (protocols.contains(x.HTTP_1_0)) {
            throw IllegalArgumentException("protocols must not contain http/1.0: $protocols")
        }
        if (protocols.contains(null)) {
            throw IllegalArgumentException("protocols must not contain null")
        }
        protocols.remove(x.SPDY_3)
        // The builder gets a read-only view of the list.
        builder.c = Collections.unmodifiableList(protocols)
        builder.e.add(AuthInterceptor)
        return w(builder)
    }

    @JvmStatic
    fun clearFragment(activity: e) {
        // Both containers are hidden, but only the fragment in frag_holder is removed.
        activity.findViewById<View>(R.id.frag_holder).visibility = View.GONE
        activity.findViewById<View>(R.id.frag_holder_overlay).visibility = View.GONE
        val currentFragment = activity.m().b(R.id.frag_holder)
        currentFragment?.let {
            val transaction: r_2 = j.k.a.a(activity.m() as k_2)
            transaction.e(it)
            transaction.c()
        }
    }

    @JvmStatic
    fun switchFragment(activity: e, frag: Fragment) {
        // The loading dialog goes into the overlay while frag_holder stays INVISIBLE, so it keeps
        // its layout space. Any other fragment goes into frag_holder and the overlay is hidden.
        if (frag is LoadingDialogFragment) {
            activity.findViewById<View>(R.id.frag_holder).visibility = View.INVISIBLE
            activity.findViewById<View>(R.id.frag_holder_overlay).visibility = View.VISIBLE
            val transaction: r_2 = j.k.a.a(activity.m() as k_2)
            transaction.f(R.id.frag_holder_overlay, frag)
            transaction.c()
        } else {
            activity.findViewById<View>(R.id.frag_holder).visibility = View.VISIBLE
            activity.findViewById<View>(R.id.frag_holder_overlay).visibility = View.INVISIBLE
            val transaction: r_2 = j.k.a.a(activity.m() as k_2)
            transaction.f(R.id.frag_holder, frag)
            transaction.c()
        }
    }

    @JvmStatic
    fun showSnackbar(activity: e, msg: String) {
        val fontDefault = App.getTypeface()
        // Blank messages show nothing.
        if (msg.isNotBlank()) {
            val snackBar = Snackbar.g(activity.findViewById<View>(R.id.rootView), msg, Snackbar.LENGTH_SHORT)
            val snackBarView = snackBar.c
            snackBarView.setBackgroundColor(j.h.f.a.b(activity, R.color.grey_ultra_light))
            val textView = snackBarView.findViewById<View>(f.snackbar_text) as TextView
            textView.typeface = fontDefault
            textView.setTextColor(j.h.f.a.b(activity, R.color.theme_red))
            // Follow the activity's RTL layout direction.
            if (activity.resources.configuration?.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                snackBarView.layoutDirection = View.LAYOUT_DIRECTION_RTL
            }
            // hand the snackbar to the snackbar manager
            val manager = h.b()
            // -2 equals Snackbar.LENGTH_INDEFINITE; it is kept only when snackBar.l is set and
            // touch exploration is enabled.
            var duration = -2
            if (!snackBar.l || !snackBar.k.isTouchExplorationEnabled) {
                duration = snackBar.e
            }
            val callback = snackBar.g_3
            // All manager state is read and written under manager.a.
            synchronized(manager.a) {
                // If this snackbar is already current, update its duration and restart its
                // timeout. Otherwise it becomes the next one, replacing any queued snackbar, and
                // is shown now if nothing is current or manager.a(current, 4) fails.
                if (manager.c(callback)) {
                    manager.c.b = duration
                    manager.b.removeCallbacksAndMessages(manager.c)
                    manager.g(manager.c)
                } else {
                    if (manager.d(callback)) {
                        manager.d.b = duration
                    } else {
                        manager.d = h.c_2(duration, callback)
                    }
                    if (manager.c == null || !manager.a(manager.c, 4)) {
                        manager.c = null
                        manager.h()
                    }
                }
            }
        }
    }
}
