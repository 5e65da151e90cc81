/*
 * Handles the reset response pair. A non-null result returns to LoginFragment and shows a long
 * toast. Otherwise, non-null error text is shown as a snackbar. If both are null, only the spinner
 * is hidden.
 */
package app.register

import android.widget.Toast
import app.core.UiHelper
import io.reactivex.functions.Consumer

class RecoverSuccessObserver(private val fragment: ForgotPasswordFragment) : Consumer<Pair<Unit?, String?>> {
    override fun accept(pair: Pair<Unit?, String?>) {
        val (result, error) = pair
        fragment.showLoading(false)

        if (result != null) {
            UiHelper.switchFragment(fragment.activity!!, LoginFragment())
            Toast.makeText(fragment.activity!!, "رمز عبور جدید به شماره شما ارسال شد", Toast.LENGTH_LONG).show()
        } else if (error != null) {
            UiHelper.showSnackbar(fragment.activity!!, error)
        }
    }
}
