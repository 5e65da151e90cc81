package app.topic

import app.messaging.upstream.JsonPayload
import app.messaging.upstream.UpstreamParcel
import co.brimevio.plus.messages.common.ApplicationDetail
import co.brimevio.plus.messages.common.ApplicationDetailJsonAdapter
import co.brimevio.plus.messaging.UpstreamMessage
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import java.lang.reflect.Type

/**
 * Factory for creating JSON adapters for several custom types.
 */
object MoshiAdapterFactory : JsonAdapter.Factory {
    /**
     * Matches only these exact classes, not subclasses or parameterized types, and ignores
     * annotations. Returning null lets Moshi try the next factory.
     */
    override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
        return when (type) {
            UpstreamMessage::class.java -> UpstreamMessage.Adapter(moshi)
            UpstreamParcel::class.java -> UpstreamParcel.UpstreamParcelAdapter(moshi)
            JsonPayload::class.java -> JsonPayload.Adapter(moshi)
            // The generated adapter is wrapped so that a null detail reads and writes as null.
            ApplicationDetail::class.java -> ApplicationDetailJsonAdapter(moshi).nullSafe()
            else -> null
        }
    }
}
