/*
 * Posts the username to the password-reset endpoint and emits Pair(Unit, null) when the body's
 * success flag is true. Otherwise it emits a Pair whose second element is an error message. Errors
 * are delivered through onSuccess, never through onError.
 */
package app.auth

import kotlin.Pair
import kotlin.Unit

import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

import okhttp3.FormBody
import okhttp3.Request

import org.json.JSONObject

import timber.log.Timber

class PasswordResetSource(
    private val clientHolder: ClientHolder,
    private val username: String?
) : SingleOnSubscribe<Pair<Unit?, String?>> {

    override fun subscribe(emitter: SingleEmitter<Pair<Unit?, String?>>) {
        val body = FormBody.Builder()
            .add("userName", username)
            .build()

        val request = Request.Builder()
            .url("https://service.example/api/customer/RestPassword")
            .post(body)
            .build()

        // A transport failure emits the generic error and skips parsing.
        val response = try {
            clientHolder.client.newCall(request).execute()
        } catch (e: Exception) {
            Timber.e(e)
            emitter.onSuccess(Pair(null, "خطا در سرور، دوباره تلاش کنید"))
            return
        }

        try {
            val result =
                JSONObject(response.body()?.string() ?: throw Exception("response body was null"))
            val success = result.getBoolean("success")
            // The server's message is read even on success, but it is only used when success is
            // false.
            val message = result.getString("message")
            if (success) emitter.onSuccess(Pair(Unit, null))
            else emitter.onSuccess(Pair(null, message ?: "پس از چند لحظه دوباره تلاش کنید"))
        } catch (e: Exception) {
            Timber.e(e)
            emitter.onSuccess(Pair(null, "خطا در سرور، دوباره تلاش کنید"))
        }
    }

}
