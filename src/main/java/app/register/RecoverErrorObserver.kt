/*
 * Error path for the password-reset request. It hides the spinner, logs the throwable through
 * Timber, and shows a snackbar only while the fragment has an activity.
 */
package app.register

import app.core.UiHelper
import io.reactivex.functions.Consumer
import timber.log.Timber

class RecoverErrorObserver(private val fragment: ForgotPasswordFragment) : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        fragment.showLoading(false)
        Timber.e(throwable)
        // a failed or timed-out request tells the user, as a server error does
        fragment.activity?.let { UiHelper.showSnackbar(it, "خطا در سرور، دوباره تلاش کنید") }
    }
}
