/*
 * Success path of the register request. A non-null first value means registration worked, so it
 * shows a long toast and switches to LoginFragment; otherwise a non-null error message goes to a
 * snackbar.
 */
package app.register

import android.widget.Toast
import app.core.UiHelper
import io.reactivex.functions.Consumer

class RegisterResultObserver(
        private val fragment: RegisterFragment
) : Consumer<Pair<Unit?, String?>> {

    override fun accept(t: Pair<Unit?, String?>) {
        val (value, error) = t
        fragment.loading(false)
        if (value != null) {
            Toast.makeText(fragment.activity!!,
                    "ثبت نام با موفقیت انجام شد",
                    Toast.LENGTH_LONG)
                    .show()
            UiHelper.switchFragment(fragment.activity!!, LoginFragment())
        } else if (error != null) {
            UiHelper.showSnackbar(fragment.activity!!, error)
        }
    }
}
