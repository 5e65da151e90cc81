/*
 * Makes Moshi read JSON numbers for Double fields by parsing their text, and passes every other
 * case to the next adapter in the chain. The factory claims only primitive and boxed Double types;
 * for any other type it returns null, so Moshi keeps looking for an adapter.
 */
package app.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.lang.reflect.Type

class DoubleJsonAdapterFactory : JsonAdapter.Factory {
    override fun create(
        type: Type, annotations: Set<Annotation>,
        moshi: Moshi
    ): JsonAdapter<*>? {
        if (type != Double::class.javaPrimitiveType && type != java.lang.Double::class.java) {
            return null
        }

        val delegate = moshi.nextAdapter<Any?>(
            this,
            type,
            annotations
        )

        return DoubleJsonAdapter(delegate)
    }

    internal class DoubleJsonAdapter(private val delegate: JsonAdapter<Any?>) :
        JsonAdapter<Any?>() {
        override fun fromJson(reader: JsonReader): Any? {
            return when (reader.peek()) {
                JsonReader.Token.NUMBER -> {
                    // Number tokens are read as text and then parsed, so 3 and 3.0 both yield 3.0;
                    // null and other tokens go to the delegate.
                    reader.nextString().toDouble()
                }
                else -> {
                    delegate.fromJson(reader)
                }
            }
        }

        override fun toJson(writer: JsonWriter, value: Any?) {
            return delegate.toJson(writer, value)
        }
    }
}
