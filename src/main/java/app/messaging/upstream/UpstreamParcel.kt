package app.messaging.upstream

import co.brimevio.plus.messages.upstream.RegistrationMessage
import co.brimevio.plus.messaging.UpstreamMessage
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/*
 * Serializes a batch of upstream messages grouped by type, each group under a "t<type>" key,
 * followed by a "types" list of those keys.
 */
open class UpstreamParcel(
  val parcelId: String,
  val messages: Collection<UpstreamMessage>
) {
  open fun writeTo(moshi: Moshi, writer: JsonWriter) {
    val adapter: JsonAdapter<List<UpstreamMessage>> =
        moshi.adapter<List<UpstreamMessage>>(
            Types.newParameterizedType(List::class.java, UpstreamMessage::class.java)
        )

    // Group the messages by type, keyed as "t<type>"
    val messageCollections: Map<String, List<UpstreamMessage>> =
        messages
            .groupBy { message -> message.type }
            .mapKeys { "t${it.key}" }

    // Write each group under its type key
    messageCollections.forEach { (name, value) ->
      writer.name(name)
      // A type-10 group is one object, the latest message by time. Other groups are arrays.
      // Example: types 1, 1 and 10 give {"t1":[a,b],"t10":{c},"types":["t1","t10"]}.
      if (name == "t${RegistrationMessage.TYPE}" && value.isNotEmpty()) {
        // Type 10 is written as a single object: the most recent message
        val latestUpdate: UpstreamMessage? = value.maxByOrNull { it.timeSource.millis }

        // The group is non-empty, so latestUpdate is never null here.
        moshi.adapter(UpstreamMessage::class.java).toJson(writer, latestUpdate)
      } else {
        adapter.toJson(writer, value)
      }
    }

    // List the type keys written above
    val typeAdapter: JsonAdapter<List<String>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java))

    writer.name("types")
    // groupBy keeps first-seen order, so the "types" keys follow the order of the groups written
    // above.
    typeAdapter.toJson(writer, messageCollections.keys.toList())
  }

  open class UpstreamParcelAdapter(private val moshi: Moshi) : JsonAdapter<UpstreamParcel>() {
    override fun fromJson(reader: JsonReader?): UpstreamParcel? {
      // Parcels are only written, never parsed.
      throw NotImplementedError("UpstreamParcel Json parsing is not supported")
    }

    override fun toJson(writer: JsonWriter?, value: UpstreamParcel?) {
      if (writer != null) {
        writer.beginObject()
        // A null parcel gives {}; a null writer writes nothing.
        value?.writeTo(moshi, writer)
        writer.endObject()
      }
    }
  }
}
