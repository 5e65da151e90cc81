/*
 * Gathers app-wide helpers for the HTTP client, fragment switching and snackbars. createHttpClient
 * builds an OkHttp client limited to HTTP/1.1 that passes each request through AuthInterceptor.
 * The interceptor adds form and AJAX headers and a bearer token taken from AuthPrefs, and
 * AuthPrefs.instance must be set before the first request goes out. switchFragment and
 * clearFragment share two containers: a LoadingDialogFragment goes into frag_holder_overlay while
 * frag_holder is hidden, and any other fragment goes into frag_holder.
 */
package app.core

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.auth.AuthPrefs
import app.register.LoadingDialogFragment
import com.google.android.material.snackbar.Snackbar
import com.valsanex.app.App
import com.valsanex.app.R
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response

object UiHelper {

    /**
     * As an object, one interceptor is shared by every client built here. It reads the token on
     * each request, so a token saved later is used without rebuilding the client.
     */
    object AuthInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val builder = chain.request().newBuilder()
            // header() replaces any existing value, so a Content-Type set by the caller is
            // overwritten with this one.
            builder.header("Content-Type", "application/x-www-form-urlencoded")
            builder.header("X-Requested-With", "XMLHttpRequest")
            val prefs = AuthPrefs.instance
                ?: throw IllegalStateException("you should call method init on Prefs first")
            if (prefs.token != null) {
                builder.header("Authorization", "Bearer ${prefs.token}")
            }
            // Proceeds with the rebuilt request on the same chain.
            return chain.proceed(builder.build())
        }
    }

    @JvmStatic
    fun createHttpClient(): OkHttpClient = OkHttpClient.Builder()
        // only HTTP/1.1 is allowed
        .protocols(listOf(Protocol.HTTP_1_1))
        .addInterceptor(AuthInterceptor)
        .build()

    @JvmStatic
    fun clearFragment(activity: FragmentActivity) {
        activity.findViewById<View>(R.id.frag_holder).visibility = View.GONE
        activity.findViewById<View>(R.id.frag_holder_overlay).visibility = View.GONE
        // Only the fragment in frag_holder is removed; a loading fragment placed in the overlay
        // stays attached, though hidden.
        val currentFragment = activity.supportFragmentManager.findFragmentById(R.id.frag_holder)
        currentFragment?.let {
            // commit() only schedules the removal, and it throws if the activity has already saved
            // its state.
            activity.supportFragmentManager.beginTransaction().remove(it).commit()
        }
    }

    @JvmStatic
    fun switchFragment(activity: FragmentActivity, frag: Fragment) {
        if (frag is LoadingDialogFragment) {
            // INVISIBLE, unlike GONE, keeps the main holder's space in the layout while the
            // overlay is shown.
            activity.findViewById<View>(R.id.frag_holder).visibility = View.INVISIBLE
            activity.findViewById<View>(R.id.frag_holder_overlay).visibility = View.VISIBLE
            activity.supportFragmentManager.beginTransaction().replace(R.id.frag_holder_overlay, frag).commit()
        } else {
            activity.findViewById<View>(R.id.frag_holder).visibility = View.VISIBLE
            // A normal switch only hides the overlay, so a loading fragment left there stays
            // attached.
            activity.findViewById<View>(R.id.frag_holder_overlay).visibility = View.INVISIBLE
            activity.supportFragmentManager.beginTransaction().replace(R.id.frag_holder, frag).commit()
        }
    }

    @JvmStatic
    fun showSnackbar(activity: FragmentActivity, msg: String) {
        val fontDefault = App.typeface
        // Blank or whitespace-only messages show no snackbar at all.
        if (msg.isNotBlank()) {
            val snackBar = Snackbar.make(activity.findViewById<View>(R.id.rootView), msg, Snackbar.LENGTH_SHORT)
            val snackBarView = snackBar.view
            snackBarView.setBackgroundColor(ContextCompat.getColor(activity, R.color.grey_ultra_light))
            // The message view is found by the Material library's own id so that the app font and
            // colour can be applied.
            val textView = snackBarView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
            textView.typeface = fontDefault
            textView.setTextColor(ContextCompat.getColor(activity, R.color.theme_red))
            // Direction is only ever forced to RTL; under an LTR configuration the snackbar keeps
            // its default direction.
            if (activity.resources.configuration?.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                snackBarView.layoutDirection = View.LAYOUT_DIRECTION_RTL
            }
            snackBar.show()
        }
    }
}
