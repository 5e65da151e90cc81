package app.auth

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

class AuthPrefs(private val prefs: SharedPreferences) {
    val preferences: SharedPreferences get() = prefs

    companion object {
        var instance: AuthPrefs? = null

        /**
         * The first call fixes the backing preferences file, and later calls ignore the argument.
         */
        fun getInstance(application: Application): AuthPrefs {
            if (instance == null) {
                instance = AuthPrefs(
                    application.getSharedPreferences(
                        "prefs_local_db",
                        Context.MODE_PRIVATE
                    )
                )
            }
            return instance as AuthPrefs
        }
    }

    /**
     * Null when no token is stored. When a token is stored, username and password must be stored
     * too, or the !! throws. The password is stored encrypted ([PasswordCipher]).
     */
    val authData get() = token?.let {
        AuthData(
            token = it,
            email = prefs.getString("email_key", null),
            mobile = prefs.getString("mobile_key", null),
            id = prefs.getString("id_key", null),
            username = prefs.getString("user_key", null)!!,
            password = PasswordCipher.decrypt(prefs.getString("pass_key", null)!!)
        )
    }

    val token: String? get() = prefs.getString("token_key", null)

}
