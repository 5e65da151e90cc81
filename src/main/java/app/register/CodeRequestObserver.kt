/*
 * Handles the reply to a code request. A returned code swaps the data-entry area for the
 * code-entry area and arms the confirm button; otherwise any error message is shown.
 */
package app.register

import android.view.View
import app.core.UiHelper
import io.reactivex.functions.Consumer

class CodeRequestObserver(
        internal val fragment: RegisterFragment,
        val mobile: String,
        val meli: String,
        val pass: String
) : Consumer<Pair<String?, String?>> {

    override fun accept(result: Pair<String?, String?>) {
        val (expectedCode, errorMessage) = result

        // Loading stops before either branch runs; when both parts are null, nothing else changes.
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
