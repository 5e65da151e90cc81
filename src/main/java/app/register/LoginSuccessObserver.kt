/*
 * Handles the login response, a pair of AuthData and error text. When data is present, it stores
 * the token, username, enciphered password and any optional fields in AuthPrefs. If PushManager is
 * initialised and registered, it also passes the email, mobile and id to PushManager. It then
 * shows LoadingFragment and asks MainActivity to log in with the typed credentials. When only the
 * error is set, it is shown as a snackbar; if both are null, only the spinner is hidden.
 */
package app.register

import androidx.core.content.edit
import app.auth.AuthData
import app.auth.AuthPrefs
import app.auth.PasswordCipher
import app.core.UiHelper
import app.topic.PushManager
import com.valsanex.app.MainActivity
import com.valsanex.app.utils.BrimevioNotInitialized
import com.valsanex.app.utils.BrimevioNotRegistered
import io.reactivex.functions.Consumer
import timber.log.Timber

class LoginSuccessObserver(private val fragment: LoginFragment, private val mobile: String, private val password: String) : Consumer<Pair<AuthData?, String?>> {
    override fun accept(pair: Pair<AuthData?, String?>) {
        val (result, error) = pair
        fragment.showLoading(false)

        if (result != null) {
            val prefs = AuthPrefs.instance
                ?: throw IllegalStateException("you should call method init on Prefs first")
            // AuthPrefs.instance must be initialised first. The id, mobile and email are written
            // only when present, so any older values under those keys stay in place.
            prefs.preferences.edit {
                putString("token_key", result.token)
                putString("user_key", result.username)
                putString("pass_key", PasswordCipher.encrypt(result.password))
                result.id?.let { putString("id_key", it) }
                result.mobile?.let { putString("mobile_key", it) }
                result.email?.let { putString("email_key", it) }
            }

            // When PushManager is not ready, the push details are skipped and
            // BrimevioNotRegistered or BrimevioNotInitialized is logged; login still goes on.
            result.email.let { email ->
                if (PushManager.isInitialized()) {
                    if (PushManager.isRegistered()) {
                        email?.let { PushManager.setEmail(it) }
                        PushManager.setMobile(mobile)
                        result.id?.let { PushManager.setId(it) }
                    } else {
                        Timber.e(BrimevioNotRegistered())
                    }
                } else {
                    Timber.e(BrimevioNotInitialized())
                }
            }

            UiHelper.switchFragment(fragment.activity!!, LoadingFragment())
            // The host activity must be MainActivity, or this cast throws ClassCastException.
            fragment.activity!!.let { activity ->
                (activity as MainActivity).loginWithCredentials(mobile, password)
            }
        } else if (error != null) {
            UiHelper.showSnackbar(fragment.activity!!, error)
        }
    }
}
