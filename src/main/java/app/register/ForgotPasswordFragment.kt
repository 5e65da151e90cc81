/*
 * Lets the user request a password reset by mobile number. The submit click checks the number and
 * connectivity, then runs PasswordResetSource on the io scheduler with a 15-second timeout. The
 * result reaches RecoverSuccessObserver or RecoverErrorObserver on the main thread. The
 * subscription is held in the inherited disposables, so it is dropped when the fragment is
 * destroyed. While the request is pending, showLoading shows the spinner in place of the button.
 */
package app.register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import app.auth.PasswordResetSource
import app.auth.ClientHolder
import app.core.UiHelper
import app.rx.ops.NetworkUtils
import com.valsanex.app.R
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class ForgotPasswordFragment : BaseFragment() {
    lateinit var mobileInput: EditText
    lateinit var submitBtn: TextView
    lateinit var progress: ProgressBar

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = layoutInflater.inflate(R.layout.frag_forgot_pass, container, false)

        mobileInput = view.findViewById(R.id.recoverPass_Input)
        submitBtn = view.findViewById(R.id.recoverPass_submitBtn)
        progress = view.findViewById(R.id.recoverPass_progress)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        submitBtn.setOnClickListener {
            val mobile = mobileInput.text.toString()
            when {
                mobile.isBlank() -> UiHelper.showSnackbar(activity!!, "شماره موبایل نمی‌تواند خالی باشد")
                // Only input of exactly 11 characters that starts with "09" passes. For example,
                // "09123456789" passes, but "9123456789" (10 characters) and "08123456789" fail.
                // The characters are not checked to be digits.
                mobile.length != 11 || !mobile.startsWith("09") -> UiHelper.showSnackbar(activity!!, "شماره موبایل نامعتبر است")
                NetworkUtils.isConnected(activity!!) -> {
                    showLoading(true)
                    // ClientHolder.instance must be set before the first submit, or this click
                    // throws IllegalStateException.
                    val server = ClientHolder.instance ?: throw IllegalStateException("should init Server first")
                    disposables.add(
                        Single.create(PasswordResetSource(server, mobile))
                            .timeout(15, TimeUnit.SECONDS)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                RecoverSuccessObserver(this),
                                RecoverErrorObserver(this)
                            )
                    )
                }
                else -> UiHelper.showSnackbar(activity!!, "عدم اتصال به اینترنت")
            }
        }
    }

    override fun onBackPressed() {
        UiHelper.switchFragment(activity!!, LoginFragment())
    }

    /**
     * Both observers call showLoading(false), so the button comes back whatever the outcome.
     */
    fun showLoading(show: Boolean) {
        if (show) {
            progress.visibility = View.VISIBLE
            submitBtn.visibility = View.INVISIBLE
        } else {
            progress.visibility = View.INVISIBLE
            submitBtn.visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
    }
}
