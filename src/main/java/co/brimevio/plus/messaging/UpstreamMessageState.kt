/*
 * Models a message's delivery state as a sealed hierarchy and stores it through Adapter as a flat
 * string map. InFlight is sealed and has Sending as its only subclass, so matching on Queued,
 * Sending and Sent covers every state.
 */
package co.brimevio.plus.messaging

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.ToJson

/**
 * Where an upstream message is: waiting in the store (optionally bound to a parcel id), handed to a
 * courier and waiting for its ack ([InFlight]), or acknowledged by a courier.
 */
sealed class UpstreamMessageState {
    class Queued(val parcelId: String? = null) : UpstreamMessageState()

    sealed class InFlight(val parcelId: String) : UpstreamMessageState()

    class Sending(parcelId: String) : InFlight(parcelId)

    class Sent(val parcelId: String, val courier: String) : UpstreamMessageState()

    /**
     * Gives only the class name, for example "Sending", without the parcel id.
     */
    override fun toString(): String = javaClass.simpleName

    /** Written as {"state": "queued"|"sending"|"sent", "parcel_id": ..., "courier": ...}. */
    class Adapter {
        @ToJson
        fun toJson(state: UpstreamMessageState): Map<String, String?> = when (state) {
            is Queued -> mapOf("state" to "queued", "parcel_id" to state.parcelId)
            is Sending -> mapOf("state" to "sending", "parcel_id" to state.parcelId)
            is Sent -> mapOf("state" to "sent", "parcel_id" to state.parcelId, "courier" to state.courier)
        }

        @FromJson
        fun fromJson(json: Map<String, String?>): UpstreamMessageState {
            val parcelId = json["parcel_id"]
            // A sending state without parcel_id throws JsonDataException. Sent fills missing
            // fields with empty strings, so {"state":"sent","courier":"c"} reads as Sent("", "c").
            // A missing or unknown state throws.
            return when (json["state"]) {
                "queued" -> Queued(parcelId)
                "sending" -> Sending(parcelId ?: throw JsonDataException("Sending state without parcel id"))
                "sent" -> Sent(parcelId ?: "", json["courier"] ?: "")
                else -> throw JsonDataException("Unknown message state ${json["state"]}")
            }
        }
    }
}
