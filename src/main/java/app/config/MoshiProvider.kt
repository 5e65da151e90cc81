package app.config

import c.a.a.util.DurationAdapterFactory
import co.brimevio.plus.internal.DateAdapter
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import java.lang.reflect.Type

class MoshiProvider {
    /**
     * Adapters added here are consulted before Moshi's built-in ones, in the order listed.
     */
    var moshi: Moshi = Moshi.Builder()
        .add(DoubleJsonAdapterFactory())
        .add(DurationAdapterFactory)
        .add(DateAdapter())
        .build()

    fun <T> fromClass(type: Class<T>): JsonAdapter<T> = moshi.adapter(type)

    fun <T> fromType(type: Type): JsonAdapter<T> = moshi.adapter<T>(type)

    /**
     * Rebuilds [moshi] from its custom factories (without the built-in ones) plus whatever
     * [enhancer] adds to the builder.
     */
    fun reconfigure(enhancer: Moshi.Builder.() -> Unit) {
        // Previously added adapters stay and take precedence over those the enhancer adds.
        // Adapters already obtained from the old instance are not updated.
        moshi = moshi.newBuilder().apply {
            enhancer()
        }.build()
    }
}
