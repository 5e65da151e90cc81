/*
 * Describes a status-plus-error reply in JSON through Moshi. The nested factory ties
 * ResponseMessageJsonAdapter to message type 10, and Status.Adapter converts each status to and
 * from its integer code.
 */
package co.brimevio.plus.messaging

import app.messaging.upstream.MessageType
import com.squareup.moshi.FromJson
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.squareup.moshi.ToJson

@JsonClass(generateAdapter = false)
open class ResponseMessage(

        @Json(name = "status")
        val status: Status,

        @Json(name = "error")
        val error: String

) {
    class ResponseMessageAdapterFactory : MessageType<ResponseMessage>(10, { ResponseMessageJsonAdapter(it) })

    enum class Status(val value: Int) {
        SUCCESS(0),
        FAIL(1),
        NONE(-1);

        class Adapter {
            @ToJson
            fun toJson(responseStatus: Status): Int {
                return responseStatus.value
            }

            @FromJson
            fun fromJson(value: Int): Status {
                // Unknown codes fall back to NONE instead of failing, so 5 decodes as NONE.
                return values().firstOrNull { it.value == value } ?: NONE
            }
        }
    }
}
