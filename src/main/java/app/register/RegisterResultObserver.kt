package app.register

import android.widget.Toast
import app.core.UiHelper
import io.reactivex.functions.Consumer

class RegisterResultObserver(
        private val fragment: RegisterFragment
) : Consumer<Any> {

    override fun accept(t: Any) {
        val (value, error) = t as Pair<Unit?, String?>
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
