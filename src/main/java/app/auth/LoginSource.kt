/*
 * Posts the username and password to the login endpoint and emits a Pair holding either AuthData
 * or a fixed error message. The outcome is decided by the StatusCode field in the JSON body rather
 * than the HTTP status. Every outcome goes through onSuccess, so subscribers check which side of
 * the pair is non-null.
 */
package app.auth

import kotlin.Pair

import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

import okhttp3.FormBody
import okhttp3.Request

import org.json.JSONObject

import timber.log.Timber

class LoginSource(
    private val clientHolder: ClientHolder,
    private val username: String,
    private val password: String
) : SingleOnSubscribe<Pair<AuthData?, String?>> {

    override fun subscribe(emitter: SingleEmitter<Pair<AuthData?, String?>>) {
        val body = FormBody.Builder()
            .add("Username", username)
            .add("Password", password)
            .build()

        val request = Request.Builder()
            .url("https://service.example/api/login")
            .post(body)
            .build()

        val response = try {
            clientHolder.client.newCall(request).execute()
        } catch (e: Exception) {
            Timber.e(e)
            emitter.onSuccess(Pair(null, "خطا در سرور، دوباره تلاش کنید"))
            return
        }

        try {
            val result = JSONObject(response.body()?.string() ?: throw Exception("response body was null"))
            val statusCode = result.getInt("StatusCode")
            // For example, StatusCode 200 builds AuthData, 401 picks the wrong-credentials
            // message, and 500 or any other value picks the generic one.
            if (statusCode in 200..299) {
                val token = result.getString("Token")
                val email = result.getString("Email")
                val customerId = result.getString("CustomerId")

                if (token != null) {
                    // mobile is filled with the username, and the password is kept exactly as
                    // entered.
                    emitter.onSuccess(Pair(
                        AuthData(
                            token = token,
                            email = email,
                            mobile = username,
                            id = customerId,
                            username = username,
                            password = password
                        ),
                        null
                    ))
                }
            } else if (statusCode in 400..499) {
                emitter.onSuccess(Pair(null, "نام\u200cکاربری یا رمز\u200cعبور اشتباه است"))
            } else {
                emitter.onSuccess(Pair(null, "خطا در سرور، دوباره تلاش کنید"))
            }
        } catch (e: Exception) {
            // A missing key or a body that is not JSON throws from JSONObject and lands here with
            // the generic message.
            Timber.e(e)
            emitter.onSuccess(Pair(null, "خطا در سرور، دوباره تلاش کنید"))
        }
    }

}
