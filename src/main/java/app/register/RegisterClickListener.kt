package app.register

import android.view.View
import app.rx.ops.NetworkUtils

class RegisterClickListener(private val holder: RegisterFragment.RegisterFormHolder) : View.OnClickListener {

    override fun onClick(v: View?) {
        holder.registerFragment.activity?.let {
            NetworkUtils.hideKeyboard(it)
        }

        val fragment = holder.registerFragment
        val mobile = fragment.mobileInput.text.toString()
        val meliCode = fragment.meliCodeInput.text.toString()
        val pass = fragment.passwordInput.text.toString()

        RegisterFragment.submitRegistration(fragment, mobile, meliCode, pass)
    }
}
