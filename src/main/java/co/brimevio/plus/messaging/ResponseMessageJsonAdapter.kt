/*
 * Reads and writes ResponseMessage as a JSON object with "status" and "error" keys, passing each
 * value to an adapter taken from the Moshi instance. fromJson walks the keys by option index,
 * rejects explicit nulls, skips unknown keys and requires status. For a non-null value, toJson
 * writes both keys.
 */
package co.brimevio.plus.messaging

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ResponseMessageJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ResponseMessage>() {

    /**
     * The order here sets the indexes: selectName returns 0 for "status" and 1 for "error", which
     * the when branches below rely on.
     */
    val options = JsonReader.Options.of("status", "error")

    val statusAdapter =
            moshi.adapter<ResponseMessage.Status>(ResponseMessage.Status::class.java, emptySet(), "status")

    val stringAdapter =
            moshi.adapter<String>(String::class.java, emptySet(), "error")

    override fun fromJson(reader: JsonReader): ResponseMessage {
        reader.beginObject()
        var status: ResponseMessage.Status? = null
        var error: String? = null
        while (reader.hasNext()) {
            // Any key not in options gives -1, and both that name and its value are skipped, so
            // extra fields are ignored.
            when (reader.selectName(options)) {
                0 -> {
                    status = statusAdapter.fromJson(reader)
                    if (status == null) {
                        throw JsonDataException("Non-null value 'status' was null at ${reader.path}")
                    }
                }
                1 -> {
                    error = stringAdapter.fromJson(reader)
                    if (error == null) {
                        throw JsonDataException("Non-null value 'error' was null at ${reader.path}")
                    }
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A missing "error" is allowed, but a missing "status" fails once the whole object has
        // been read.
        if (status == null) {
            throw JsonDataException("Required property 'status' missing at ${reader.path}")
        }
        // Instance holding the default error value
        val message = ResponseMessage(status, "")
        // When "error" was absent, it takes the empty string from the default instance above.
        return ResponseMessage(
                status,
                error ?: message.error
        )
    }

    override fun toJson(writer: JsonWriter, value: ResponseMessage?) {
        if (value == null) {
            // Null values are rejected here, so callers that need nulls must use the nullSafe
            // wrapper.
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("status")
        statusAdapter.toJson(writer, value.status)
        writer.name("error")
        stringAdapter.toJson(writer, value.error)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(ResponseMessage)"
}
