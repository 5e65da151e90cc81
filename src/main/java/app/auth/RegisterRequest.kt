package app.auth

import com.github.kittinunf.fuel.core.FuelError
import d.d.a.a.b.s
import d.d.a.a.b.w
import l.a.m_2
import l.a.n_2
import org.json.JSONObject

/**
 * Emits a Pair: (Unit, null) on success, or (null, message) on failure.
 */
class RegisterRequest<T>(
    private val mobile: String,
    private val password: String,
    private val nationalCode: String
) : n_2<Pair<Unit?, String?>> {

    override fun a(emitter: m_2<Pair<Unit?, String?>>) {
        // Form field names sent to the register endpoint; the server reads these exact keys.
        val parameters = listOf("Mobile" to mobile, "Password" to password, "CodeMeli" to nationalCode)
        val manager: s = d.d.a.a.a.b_3.a
        manager.b(w.POST, "https://service.example/api/customer/register", parameters).a { response ->
            when (response) {
                is d.d.a.b.a.b -> {
                    val data = response.a_5 as String
                    try {
                        val json = JSONObject(data)
                        val status = json.getInt("Status")
                        // The JSON body's "Status" field decides the result, not the HTTP code:
                        // 2xx emits success, 4xx emits the server's "message_fa" text.
                        when (status) {
                            in 200..299 -> {
                                emitter.c(m.a.a.a.e(Unit, null))
                            }
                            in 400..499 -> {
                                emitter.c(m.a.a.a.e(null, json.getString("message_fa")))
                            }
                        }
                    } catch (ex: Exception) {
                        // A body that is not JSON or lacks "Status" or "message_fa" falls back to
                        // the generic message.
                        r.a.a.d.b(ex)
                        emitter.c(
                            m.a.a.a.e(
                                null,
                                "\u062e\u0637\u0627 \u062f\u0631 \u0633\u0631\u0648\u0631\u060c \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f"
                            )
                        )
                    }
                }
                is d.d.a.b.a.a_2 -> {
                    // Transport failures get the same generic message as parse failures.
                    val error = response.a_5 as FuelError
                    r.a.a.d.b(error)
                    emitter.c(m.a.a.a.e(null, "\u062e\u0637\u0627 \u062f\u0631 \u0633\u0631\u0648\u0631\u060c \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f"))
                }
            }
        }
    }
}
