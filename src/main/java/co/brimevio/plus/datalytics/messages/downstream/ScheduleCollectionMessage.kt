/*
 * Downstream collection command. schedule and sendImmediate are optional and are null when the
 * JSON omits them.
 */
package co.brimevio.plus.datalytics.messages.downstream

import app.messaging.upstream.MessageType
import app.sdk.core.collection.scheduler.type.ScheduleType
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Collect a collectable now, or set its repeat interval ([schedule], milliseconds). Each
 * collectable has its own message type (Collectable.scheduleMessageType).
 */
@JsonClass(generateAdapter = true)
data class ScheduleCollectionMessage(
        @Json(name = "mode") val collectionMode: ScheduleType,
        @Json(name = "schedule") val schedule: Long? = null,
        @Json(name = "send_immediate") val sendImmediate: Boolean? = null
) {
    /**
     * The type number comes from the caller, so one class and one adapter serve every
     * collectable's message type.
     */
    class Type(type: Int) : MessageType<ScheduleCollectionMessage>(type, ::ScheduleCollectionMessageJsonAdapter)
}
