/*
 * Stateless helpers for Android screens: a connectivity check, hiding the soft keyboard, and
 * showing an AlertDialog in a custom typeface.
 */
package app.rx.ops

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

/** Connectivity, keyboard and dialog helpers for the app's screens. */
object NetworkUtils {

    /** True when the device has an active, connected network. */
    @Suppress("DEPRECATION")
    fun isConnected(context: Context): Boolean {
        // A missing service or no active network counts as not connected.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.isConnected == true
    }

    /** Hides the soft keyboard from the focused view (or the window when nothing has focus). */
    fun hideKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // A new, unattached View stands in when nothing has focus, so there is always a view to
        // take a window token from.
        val view = activity.currentFocus ?: View(activity)
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** Shows the dialog, then sets the typeface of its message and buttons. */
    fun showWithTypeface(dialog: AlertDialog, typeface: Typeface) {
        // Showing comes first because the dialog's message view and buttons exist only once it is
        // created. A button the dialog lacks is null and is skipped.
        dialog.show()
        dialog.findViewById<TextView>(android.R.id.message)?.typeface = typeface
        listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL)
            .forEach { dialog.getButton(it)?.typeface = typeface }
    }
}
