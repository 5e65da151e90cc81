package app.register

import android.view.View
import app.core.UiHelper
import io.reactivex.functions.Consumer

class CodeRequestObserver(
        internal val fragment: RegisterFragment,
        val mobile: String,
        val meli: String,
        val pass: String
) : Consumer<Any> {

    override fun accept(result: Any) {
        val (expectedCode, errorMessage) = result as Pair<String?, String?>

        fragment.loading(false)
        if (expectedCode != null) {
            fragment.confirmCodeArea.visibility = View.VISIBLE
            fragment.inputRegisterDataArea.visibility = View.GONE
            fragment.confirmCodeBtn.setOnClickListener(ConfirmCodeClickListener(
                    this,
                    expectedCode
            ))
        } else if (errorMessage != null) {
            UiHelper.showSnackbar(fragment.activity!!, errorMessage)
        }
    }

}
