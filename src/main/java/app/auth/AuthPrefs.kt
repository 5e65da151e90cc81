package app.auth

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

class AuthPrefs private constructor(private val prefs: SharedPreferences) {

    companion object {
        private var instance: AuthPrefs? = null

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
     * too, or the !! throws.
     */
    fun getAuthData() = getToken()?.let {
        AuthData(
            token = getToken()!!,
            email = prefs.getString("email_key", null),
            mobile = prefs.getString("mobile_key", null),
            id = prefs.getString("id_key", null),
            username = prefs.getString("user_key", null)!!,
            password = prefs.getString("pass_key", null)!!
        )
    }

    fun getToken(): String? = prefs.getString("token_key", null)

}
