/*
 * Base for messages sent to the server. Each instance gets a random 16-character id and a creation
 * time, and each subclass writes its own JSON through writeTo. Adapter plugs this into Moshi for
 * writing only. A subclass can override send to do asynchronous work before the message is packed.
 */
package co.brimevio.plus.messaging

import c.a.a.util.Duration
import c.a.a.util.RandomUtils
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import io.reactivex.Completable
import java.util.concurrent.TimeUnit

/**
 * A message for the server. [type] is its numeric type code: a parcel groups messages under
 * "t<type>". The fields here are bookkeeping and never written (@Transient), so a subclass's JSON
 * holds only its own fields.
 */
abstract class UpstreamMessage(@Transient val type: Int) {
    /**
     * Each instance gets a new random id. The setter is internal, so only this module can replace
     * it.
     */
    @Transient
    var messageId: String = RandomUtils.randomString(16)
        internal set

    /** Creation time. */
    @Transient
    var timeSource: Duration = Duration(System.currentTimeMillis(), TimeUnit.MILLISECONDS)
        internal set

    /** When the message entered the message store. */
    @Transient
    var timeInStore: Duration = timeSource
        internal set

    /** Writes this message as one JSON value. */
    abstract fun writeTo(moshi: Moshi, writer: JsonWriter)

    /** Prepares the message before it is put in a parcel (e.g. collects extra fields). */
    open fun send(): Completable = Completable.complete()

    /** Writes messages through [writeTo]; messages are never parsed back. */
    class Adapter(private val moshi: Moshi) : JsonAdapter<UpstreamMessage>() {
        // Reading throws UnsupportedOperationException, so this adapter must never be used for
        // parsing.
        override fun fromJson(reader: JsonReader): UpstreamMessage? =
            throw UnsupportedOperationException("Upstream messages are only written")

        // Null is written as JSON null; otherwise the message writes itself with the Moshi this
        // adapter was built with.
        override fun toJson(writer: JsonWriter, value: UpstreamMessage?) {
            if (value == null) writer.nullValue() else value.writeTo(moshi, writer)
        }
    }
}
