/*
 * Login screen that checks a mobile number and password and starts the login request.
 * onViewCreated wires three buttons. The register and forgot-password buttons hide the keyboard
 * and swap in their fragments. The submit button checks the input and connectivity, then runs
 * LoginSource on the io scheduler with a 15-second timeout. Success goes to LoginSuccessObserver
 * and failure to LoginErrorObserver, both on the main thread, and the subscription is held in the
 * inherited disposables.
 */
package app.register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import app.auth.LoginSource
import app.auth.ClientHolder
import app.core.UiHelper
import app.rx.ops.NetworkUtils
import com.valsanex.app.R
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class LoginFragment : BaseFragment() {

    lateinit var mobileInput: EditText
    lateinit var passwordInput: EditText
    lateinit var forgotPassword: TextView
    lateinit var submitBtn: TextView
    lateinit var registerBtn: TextView
    lateinit var progress: ProgressBar

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.frag_login, container, false)

        mobileInput = view.findViewById(R.id.login_mobile)
        passwordInput = view.findViewById(R.id.login_passwrod)
        forgotPassword = view.findViewById(R.id.login_forgotPassword)
        submitBtn = view.findViewById(R.id.login_submitBtn)
        registerBtn = view.findViewById(R.id.login_registerBtn)
        progress = view.findViewById(R.id.login_progress)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        registerBtn.setOnClickListener { _ ->
            activity?.let { NetworkUtils.hideKeyboard(it) }
            UiHelper.switchFragment(activity!!, RegisterFragment())
        }

        forgotPassword.setOnClickListener { _ ->
            activity?.let { NetworkUtils.hideKeyboard(it) }
            UiHelper.switchFragment(activity!!, ForgotPasswordFragment())
        }

        submitBtn.setOnClickListener { _ ->
            activity?.let { NetworkUtils.hideKeyboard(it) }
            val mobile = mobileInput.text.toString()
            val typedPassword = passwordInput.text.toString()

            // The checks run in order and stop at the first failure, so only one snackbar appears.
            // Unlike the recovery screen, the mobile number is checked only for length, so
            // "12345678901" passes.
            when {
                mobile.isBlank() -> UiHelper.showSnackbar(activity!!, "شماره موبایل نمی‌تواند خالی باشد")
                mobile.length != 11 -> UiHelper.showSnackbar(activity!!, "شماره موبایل نادرست است")
                typedPassword.isBlank() -> UiHelper.showSnackbar(activity!!, "رمز‌عبور نمی‌تواند خالی باشد")
                !NetworkUtils.isConnected(activity!!) -> UiHelper.showSnackbar(activity!!, "عدم اتصال به اینترنت")
                else -> {
                    // The spinner replaces the button before the request starts; both observers
                    // call showLoading(false) to undo this.
                    showLoading(true)
                    // ClientHolder.instance must be set before submit, or this click throws
                    // IllegalStateException.
                    val server = ClientHolder.instance ?: throw IllegalStateException("should init Server first")
                    disposables.add(
                        Single.create(LoginSource(server, mobile, typedPassword))
                            .timeout(15, TimeUnit.SECONDS)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                LoginSuccessObserver(this, mobile, typedPassword),
                                LoginErrorObserver(this)
                            )
                    )
                }
            }
        }
    }

    /**
     * Pressing back on the login screen moves the whole task to the background.
     */
    override fun onBackPressed() {
        activity?.moveTaskToBack(true)
    }

    fun showLoading(show: Boolean) {
        if (show) {
            submitBtn.visibility = View.INVISIBLE
            progress.visibility = View.VISIBLE
        } else {
            progress.visibility = View.INVISIBLE
            submitBtn.visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
    }
}
