/*
 * Runs when the user taps the confirm button. It compares the typed code with the one the server
 * returned, then checks the stored registration fields. If every check passes and the device is
 * online, it sends the register request. The request runs on the io scheduler, gives up after 15
 * seconds and reports on the main thread to RegisterResultObserver or ConfirmErrorObserver. Its
 * disposable joins the fragment's set.
 */
package app.register

import android.view.View
import app.core.UiHelper
import app.auth.ClientHolder
import app.auth.RegisterRequest
import app.rx.ops.NetworkUtils
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class ConfirmCodeClickListener(
        private val owner: CodeRequestObserver,
        private val expectedCode: String
) : View.OnClickListener {
    override fun onClick(v: View?) {
        owner.fragment.activity?.let {
            NetworkUtils.hideKeyboard(it)
        }
        // This is exact string equality, so stray spaces in the typed code make the match fail.
        if (owner.fragment.confirmCodeInput.text.toString() == expectedCode) {
            val fragment = owner.fragment
            val mobile = owner.mobile
            val meli = owner.meli
            val pass = owner.pass

            // Checks run in this order and only the first failing one shows its message: a
            // 10-digit mobile stops at the length check before meli is looked at.
            when {
                mobile.isBlank() -> UiHelper.showSnackbar(fragment.activity!!,
                        "شماره موبایل نمی\u200cتواند خالی باشد")
                mobile.length != 11 -> UiHelper.showSnackbar(fragment.activity!!,
                        "شماره موبایل نادرست است")
                meli.isBlank() -> UiHelper.showSnackbar(fragment.activity!!,
                        "شماره ملی نمی\u200cتواند خالی باشد")
                meli.length != 10 -> UiHelper.showSnackbar(fragment.activity!!,
                        "شماره ملی نادرست است")
                pass.isBlank() -> UiHelper.showSnackbar(fragment.activity!!,
                        "رمز\u200cعبور نمی\u200cتواند خالی باشد")

                else -> {
                    if (NetworkUtils.isConnected(fragment.activity!!)) {
                        fragment.loading(true)
                        if (ClientHolder.instance == null) {
                            throw IllegalStateException("should init Server first")
                        }
                        // A timeout reaches ConfirmErrorObserver as an error, like any other
                        // failure of the request.
                        fragment.disposables.add(Single.create(RegisterRequest(mobile, pass, meli))
                                .timeout(15L, TimeUnit.SECONDS)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                        RegisterResultObserver(fragment),
                                        ConfirmErrorObserver(fragment)
                                ))
                    } else {
                        UiHelper.showSnackbar(fragment.activity!!,
                                "عدم اتصال به اینترنت")
                    }
                }
            }

        } else {
            UiHelper.showSnackbar(owner.fragment.activity!!, "کد وارد شده صحیح نمی\u200cباشد")
        }
    }
}
