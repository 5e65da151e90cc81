/*
 * Posts the username as a form to the activation-code endpoint when subscribed. It emits a Pair
 * whose first element is the activationCode value from the JSON reply, or whose second element is
 * a fixed error message. Every path ends in onSuccess, so failures never reach onError.
 */
package app.auth

import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

import java.util.Date

import okhttp3.FormBody
import okhttp3.Request

import org.json.JSONObject

import timber.log.Timber

class ActivationCodeSource(
    private val clientHolder: ClientHolder,
    private val username: String?
) : SingleOnSubscribe<Pair<String?, String?>> {

    override fun subscribe(emitter: SingleEmitter<Pair<String?, String?>>) {
        val body = FormBody.Builder()
            .add("userName", username)
            .build()

        val request = Request.Builder()
            .url("https://service.example/api/customer/GetActivationCode")
            .post(body)
            .build()

        // A network failure emits the error pair and returns before any parsing is attempted.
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
            val activationCode = result.getString("activationCode")
            // lastRefresh on the shared holder is stamped only after the code was read, so a
            // missing key leaves it unchanged.
            clientHolder.lastRefresh = Date().time
            emitter.onSuccess(Pair(activationCode, null))
        } catch (e: Exception) {
            Timber.e(e)
            emitter.onSuccess(Pair(null, "خطا در سرور، دوباره تلاش کنید"))
        }
    }

}
