/*
 * Sends the mobile, password and national-code values as a POST to the register endpoint and turns
 * the reply into one emission for an RxJava Single. Every path here, including transport errors
 * and unreadable JSON, calls onSuccess and none calls onError. The result is a Pair with Unit
 * first on success, or null first and a message second otherwise.
 */
package app.auth

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.result.Result
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import org.json.JSONObject
import timber.log.Timber

class RegisterRequest(
    private val mobile: String,
    private val password: String,
    private val nationalCode: String
) : SingleOnSubscribe<Pair<Unit?, String?>> {

    /**
     * Runs once per subscription, so each subscriber sends its own POST. The Fuel callback is
     * asynchronous, so this method returns before anything is emitted.
     */
    override fun subscribe(emitter: SingleEmitter<Pair<Unit?, String?>>) {
        val parameters = listOf("Mobile" to mobile, "Password" to password, "CodeMeli" to nationalCode)
        val manager = FuelManager.instance
        manager.request(Method.POST, "https://service.example/api/customer/register", parameters).responseString { response ->
            when (response) {
                is Result.Success -> {
                    val data = response.value
                    try {
                        val json = JSONObject(data)
                        // getInt throws if Status is missing or not numeric, and that throw lands
                        // in the catch below.
                        val status = json.getInt("Status")
                        // The JSON body's "Status" field decides the result, not the HTTP code:
                        // 2xx emits success, 4xx emits the server's "message_fa" text, any other
                        // status the generic message.
                        when (status) {
                            in 200..299 -> {
                                emitter.onSuccess(Pair(Unit, null))
                            }
                            in 400..499 -> {
                                // A 4xx body without message_fa makes getString throw, so the
                                // catch supplies the generic message instead.
                                emitter.onSuccess(Pair(null, json.getString("message_fa")))
                            }
                            else -> {
                                emitter.onSuccess(Pair(null, "\u062e\u0637\u0627 \u062f\u0631 \u0633\u0631\u0648\u0631\u060c \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f"))
                            }
                        }
                    } catch (ex: Exception) {
                        // Parse errors are logged and then reported with the same generic message
                        // used for unknown statuses, so the subscriber can't tell these cases
                        // apart.
                        Timber.e(ex)
                        emitter.onSuccess(
                            Pair(
                                null,
                                "\u062e\u0637\u0627 \u062f\u0631 \u0633\u0631\u0648\u0631\u060c \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f"
                            )
                        )
                    }
                }
                is Result.Failure -> {
                    // Errors that Fuel reports for the request itself are logged and mapped to the
                    // generic message, with nothing from the error passed on to the subscriber.
                    val error: FuelError = response.error
                    Timber.e(error)
                    emitter.onSuccess(Pair(null, "\u062e\u0637\u0627 \u062f\u0631 \u0633\u0631\u0648\u0631\u060c \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f"))
                }
            }
        }
    }
}
