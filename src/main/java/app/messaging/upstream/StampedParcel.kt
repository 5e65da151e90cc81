package app.messaging.upstream

import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class StampedParcel(parcel: UpstreamParcel, val stamp: Map<String, Any>) : UpstreamParcel(parcel.parcelId, parcel.messages) {

    override fun writeTo(moshi: Moshi, writer: JsonWriter) {
        super.writeTo(moshi, writer)

        // Stamp pairs are written after the parcel's own fields, in map order.
        stamp.forEach { (k, v) ->

            writer.name(k)

            // String, Int, Boolean, Long and Double values are written directly; any other value
            // (a Float, a map, a list) goes through Moshi.
            when (v) {
                is String -> writer.value(v)
                is Int -> writer.value(v)
                is Boolean -> writer.value(v)
                is Long -> writer.value(v)
                is Double -> writer.value(v)
                else -> moshi.adapter(Any::class.java).toJson(writer, v)
            }
        }

    }
}
