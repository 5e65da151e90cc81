/*
 * Drives a registration screen: onCreateView binds the input and confirm-code views, and
 * onViewCreated shows a rules overlay, wires the login and submit buttons, and starts a
 * once-per-second ticker that enables or disables the resend-code button. Clicks go through
 * RegisterClickListener, whose kind chooses between going to login (0) and submitting (1).
 * Submitting reads the three inputs and passes them to submitRegistration, which validates them,
 * shows the loading state and requests an activation code on an IO thread, with results handled on
 * the main thread. The ticker and the request are both added to the fragment's disposables, and
 * both need ClientHolder.instance to be set.
 */
package app.register

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.auth.ActivationCodeSource
import app.auth.ClientHolder
import app.core.UiHelper
import app.rx.ops.NetworkUtils
import com.valsanex.app.R
import io.reactivex.Observable
import io.reactivex.Single
import timber.log.Timber
import java.util.Date
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class RegisterFragment : BaseFragment() {

    /**
     * These lateinit views are assigned only in onCreateView, so any access before it runs throws.
     */
    lateinit var submitDataBtn: TextView
    lateinit var loginBtn: TextView
    lateinit var confirmCodeBtn: TextView
    lateinit var confirmCodeResend: TextView

    lateinit var mobileInput: EditText
    lateinit var passwordInput: EditText
    lateinit var meliCodeInput: EditText

    lateinit var inputRegisterDataArea: ConstraintLayout
    lateinit var registerProgress: ProgressBar

    /**
     * The confirm-code area and the register-data area take turns being visible; onBackPressed
     * uses that to decide where back goes.
     */
    lateinit var confirmCodeInput: EditText
    lateinit var confirmCodeArea: ConstraintLayout


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val layout = inflater.inflate(R.layout.frag_register, container, false)
        // Every lookup must succeed here, because onViewCreated, onBackPressed and the click
        // listeners use these fields without checks.
        inputRegisterDataArea = layout.findViewById(R.id.register_inputArea)
        mobileInput = layout.findViewById(R.id.register_mobile)
        passwordInput = layout.findViewById(R.id.register_passwrod)
        meliCodeInput = layout.findViewById(R.id.register_meliCode)
        submitDataBtn = layout.findViewById(R.id.register_submitBtn)
        loginBtn = layout.findViewById(R.id.register_loginBtn)
        registerProgress = layout.findViewById(R.id.register_progress)

        confirmCodeArea = layout.findViewById(R.id.register_confirmCodeArea)
        confirmCodeInput = layout.findViewById(R.id.register_confirmCodeInput)
        confirmCodeBtn = layout.findViewById(R.id.register_confirmCodeBtn)
        val progressConfirmCode: ProgressBar = layout.findViewById(R.id.register_progressConfirmCode)
        confirmCodeResend = layout.findViewById(R.id.register_sendAgain)
        return layout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Makes the overlay holder visible and places a RulesFragment in it over this screen;
        // activity!! throws if the fragment is detached.
        val transaction = activity!!.supportFragmentManager.beginTransaction()
        val rulesFragment = RulesFragment()
        activity!!.findViewById<View>(R.id.frag_holder_overlay).visibility = View.VISIBLE
        transaction.replace(R.id.frag_holder_overlay, rulesFragment)
        transaction.commit()

        // The kind passed to the listener selects its action: 0 opens login, 1 submits the entered
        // data.
        loginBtn.setOnClickListener(RegisterClickListener(0, this))
        submitDataBtn.setOnClickListener(RegisterClickListener(1, this))


        // Ticks first after one second and then every second on the computation scheduler, and is
        // moved to the main thread because the handler changes views.
        disposables.add(Observable.interval(1, 1, TimeUnit.SECONDS, Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    val client = ClientHolder.instance ?: throw IllegalStateException("should init Server first")

                    // seconds left (out of 30) before a new code may be requested
                    var diff = 0
                    // With no lastRefresh, diff stays 0 and the resend button is enabled.
                    if (client.lastRefresh != null) {
                        var seconds = (Date().time - client.lastRefresh!!) / 1000
                        Timber.d("seconds -> %s", seconds.toString())
                        // Caps the elapsed time before the toInt conversion; any gap over 30
                        // seconds already gives diff 0.
                        if (seconds > 100) seconds = 100L
                        val remaining = 30 - seconds.toInt()
                        // Example: a refresh 12 s ago gives 30 - 12 = 18, so diff is 18; a refresh
                        // 40 s ago gives -10, clamped to 0.
                        diff = if (remaining <= 0) 0 else remaining
                        Timber.d("time delay -> %s", seconds.toString())
                    }

                    // This value only chooses the branch below; the resend view's own visibility
                    // is never set. A diff of 1 to 29 means waiting, 0 means ready.
                    val visibility = if (1 <= diff && 29 >= diff) View.GONE else View.VISIBLE
                    if (visibility == View.GONE) {
                        // While waiting, an empty listener replaces the submit listener, so taps
                        // do nothing, and the countdown is shown in gray.
                        confirmCodeResend.setOnClickListener { }
                        confirmCodeResend.text = "دریافت کد تایید جدید $diff"
                        confirmCodeResend.setTextColor(Color.GRAY)
                    } else {
                        // When ready, resend reuses the submit listener (kind 1), so it re-reads
                        // and re-validates all three inputs.
                        confirmCodeResend.setOnClickListener(RegisterClickListener(1, this))
                        confirmCodeResend.text = "دریافت کد تایید جدید"
                        confirmCodeResend.setTextColor(Color.BLACK)
                    }
                })
    }

    override fun onBackPressed() {
        // If the data form is showing, back leaves for login; otherwise back closes the code step
        // and returns to the form.
        if (inputRegisterDataArea.visibility == View.VISIBLE) {
            val loginFragment = LoginFragment()
            UiHelper.switchFragment(activity!!, loginFragment)
        } else {
            confirmCodeArea.visibility = View.GONE
            inputRegisterDataArea.visibility = View.VISIBLE
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space, so the layout does not shift while the
     * progress bar shows.
     */
    fun loading(b: Boolean) {
        if (b) {
            submitDataBtn.visibility = View.INVISIBLE
            registerProgress.visibility = View.VISIBLE
        } else {
            submitDataBtn.visibility = View.VISIBLE
            registerProgress.visibility = View.INVISIBLE
        }
    }

    class RegisterClickListener(private val kind: Int, private val fragment: RegisterFragment) : View.OnClickListener {
        override fun onClick(v: View?) {
            when (kind) {
                0 -> {
                    //hide keyboard
                    if (fragment.activity != null) NetworkUtils.hideKeyboard(fragment.activity!!)
                    val loginFragment = LoginFragment()
                    UiHelper.switchFragment(fragment.activity!!, loginFragment)
                }
                1 -> {
                    if (fragment.activity != null) NetworkUtils.hideKeyboard(fragment.activity!!)
                    val mobile = fragment.mobileInput.text.toString()
                    val meli = fragment.meliCodeInput.text.toString()
                    val password = fragment.passwordInput.text.toString()
                    submitRegistration(fragment, mobile, meli, password)
                }
            }
        }
    }


    companion object {
        @SuppressLint("CheckResult")
        private fun submitRegistration(fragment: RegisterFragment, mobile: String, meli: String, password: String) {

            // Checks run in order and the first failure shows a snackbar and returns. Example:
            // mobile "0912" is not blank but has length 4, so it fails the length check. A value
            // of only spaces fails the blank check first.
            if (mobile.isBlank()) return UiHelper.showSnackbar(fragment.activity!!, "شماره موبایل نمی‌تواند خالی باشد")
            if (mobile.length != 11) return UiHelper.showSnackbar(fragment.activity!!, "شماره موبایل نادرست است")
            if (meli.isBlank()) return UiHelper.showSnackbar(fragment.activity!!, "شماره ملی نمی‌تواند خالی باشد")
            if (meli.length != 10) return UiHelper.showSnackbar(fragment.activity!!, "شماره ملی نادرست است")
            if (password.isBlank()) return UiHelper.showSnackbar(fragment.activity!!, "رمز‌عبور نمی‌تواند خالی باشد")

            // With no connection, only a snackbar is shown and nothing else changes.
            if (NetworkUtils.isConnected(fragment.activity!!)) {
                fragment.loading(true)
                // Disables resend while the request is in flight; the ticker can restore it on a
                // later tick.
                fragment.confirmCodeResend.setOnClickListener { }

                val client = ClientHolder.instance ?: throw IllegalStateException("should init Server first")
                // The request fails with a timeout error after 15 seconds and runs on the IO
                // scheduler. A success goes to CodeRequestObserver with the entered values, and
                // any error, including the timeout, goes to ConfirmErrorObserver.
                val response = Single.create(ActivationCodeSource(client, mobile))
                        .timeout(15L, TimeUnit.SECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(CodeRequestObserver(fragment, mobile, meli, password),
                                ConfirmErrorObserver(fragment))

                // Adding the subscription to the fragment's disposables ties it to the fragment,
                // as the ticker is.
                fragment.disposables.add(response)
            } else
                UiHelper.showSnackbar(fragment.activity!!, "عدم اتصال به اینترنت")
        }

    }
}
