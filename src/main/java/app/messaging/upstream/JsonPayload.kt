/*
 * Keeps arbitrary JSON as the plain values Moshi reads, and writes it back through Moshi's value
 * writer.
 */
package app.messaging.upstream

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * Any JSON value kept as read (maps, lists, strings, numbers, booleans), written back unchanged.
 */
class JsonPayload(val value: Any?) {
    class Adapter(@Suppress("UNUSED_PARAMETER") moshi: Moshi) : JsonAdapter<JsonPayload>() {
        /**
         * readJsonValue gives maps, lists, strings, booleans, null, and numbers as Double.
         */
        override fun fromJson(reader: JsonReader): JsonPayload = JsonPayload(reader.readJsonValue())

        override fun toJson(writer: JsonWriter, value: JsonPayload?) {
            // A null payload, or a payload holding null, is written as JSON null.
            writer.jsonValue(value?.value)
        }
    }
}
