package app.messaging.upstream

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

/**
 * Describes an upstream message type: its numeric type code and a provider for its JSON adapter.
 */
abstract class MessageType<T>(
    val type: Int,
    val adapterProvider: (Moshi) -> JsonAdapter<T>
) {
}
