/*
 * Reads and writes GeofenceMessage as JSON for Moshi. The constructor asks the given Moshi for one
 * delegate adapter per property type, and fromJson and toJson share those delegates. fromJson
 * collects values into local nullable variables and throws JsonDataException when a required
 * property is missing or null. It then builds the object and overlays the optional values with
 * copy. toJson writes every key in a fixed order.
 */
package co.brimevio.plus.datalytics.messages.downstream

import c.a.a.util.Millis
import c.a.a.util.Duration

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

import java.util.Date

/**
 * JsonAdapter for moshi
 */
class GeofenceMessageJsonAdapter(
    moshi: Moshi
) : JsonAdapter<GeofenceMessage>() {
    /**
     * Each name's position in this list is the branch number in fromJson's when. Reordering the
     * list means renumbering those branches, for example "radius" is index 4.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("message_id",
        "id",
        "lat",
        "long",
        "radius",
        "expiration_date",
        "trigger",
        "trigger_on_init",
        "dwell_time",
        "responsiveness",
        "limit",
        "rate_limit",
        "message")


    /**
     * Used for both messageId and id. The last argument only labels the adapter in Moshi's error
     * messages.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "messageId")


    /**
     * A primitive double adapter, shared by lat and long.
     */
    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType,
        emptySet(), "lat")


    private val floatAdapter: JsonAdapter<Float> = moshi.adapter(Float::class.javaPrimitiveType,
        emptySet(), "radius")


    /**
     * Moshi has no built-in adapter for java.util.Date, so the Moshi passed in must have one
     * registered or this lookup fails when the adapter is constructed.
     */
    private val nullableDateAdapter: JsonAdapter<Date?> = moshi.adapter(Date::class.java, emptySet(),
        "expirationDate")


    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
        emptySet(), "trigger")


    /**
     * The boxed Boolean type gives a null-safe adapter, so a JSON null becomes a null
     * triggerOnInit instead of an error.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
        emptySet(), "triggerOnInit")


    // The qualifiers are read from this field by its name.
    @field:Millis
    private val nullableTimeAtMillisAdapter: JsonAdapter<Duration?> =
        moshi.adapter(Duration::class.java,
            Types.getFieldJsonQualifierAnnotations(javaClass, "nullableTimeAtMillisAdapter"), "dwellTime")


    /**
     * Boxed Int, so a JSON null limit reads as null.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter(Int::class.javaObjectType, emptySet(), "limit")



    /**
     * Values in the map come out as Moshi's standard types: nested objects become maps, arrays
     * become lists and numbers become Double, so {"n": 3} yields 3.0.
     */
    private val mapOfStringAnyAdapter: JsonAdapter<Map<String, Any>> =
        moshi.adapter<Map<String, Any>>(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java), emptySet(), "message")

    /**
     * Keys may arrive in any order. When a key appears twice, the later value replaces the earlier
     * one.
     */
    override fun fromJson(reader: JsonReader): GeofenceMessage {
        // Required values start as null, and a null after the loop means the key never appeared.
        var messageId: String? = null
        var id: String? = null
        var lat: Double? = null
        var longitude: Double? = null
        var radius: Float? = null
        var expirationDate: Date? = null
        // Each Set flag separates a key sent as null from a key that was absent. An absent key
        // keeps the constructor default.
        var expirationDateSet = false
        // trigger has no flag: if it is absent it stays null and the copy below falls back to the
        // default 1.
        var trigger: Int? = null
        var triggerOnInit: Boolean? = null
        var triggerOnInitSet = false
        var dwellTime: Duration? = null
        var dwellTimeSet = false
        var responsiveness: Duration? = null
        var responsivenessSet = false
        var limit: Int? = null
        var limitSet = false
        var rateLimit: Duration? = null
        var rateLimitSet = false
        var message: Map<String, Any>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the matching index in options, or -1 for a name not in the list.
            when (reader.selectName(options)) {
                0 -> messageId = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'messageId' was null at ${reader.path}")
                1 -> id = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'id' was null at ${reader.path}")
                2 -> lat = doubleAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'lat' was null at ${reader.path}")
                3 -> longitude = doubleAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'long' was null at ${reader.path}")
                4 -> radius = floatAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'radius' was null at ${reader.path}")
                // An explicit JSON null is accepted here: it stores null and marks the property as
                // set.
                5 -> {
                    expirationDate = nullableDateAdapter.fromJson(reader)
                    expirationDateSet = true
                }
                6 -> trigger = intAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'trigger' was null at ${reader.path}")
                7 -> {
                    triggerOnInit = nullableBooleanAdapter.fromJson(reader)
                    triggerOnInitSet = true
                }
                8 -> {
                    // dwell_time, responsiveness and rate_limit all use the one
                    // Millis-qualified adapter.
                    dwellTime = nullableTimeAtMillisAdapter.fromJson(reader)
                    dwellTimeSet = true
                }
                9 -> {
                    responsiveness = nullableTimeAtMillisAdapter.fromJson(reader)
                    responsivenessSet = true
                }
                10 -> {
                    limit = nullableIntAdapter.fromJson(reader)
                    limitSet = true
                }
                11 -> {
                    rateLimit = nullableTimeAtMillisAdapter.fromJson(reader)
                    rateLimitSet = true
                }
                12 -> message = mapOfStringAnyAdapter.fromJson(reader)
                        ?: throw JsonDataException(
                    "Non-null value 'message' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipValue also skips nested objects and arrays, so extra keys from the
                    // sender are ignored instead of failing the parse.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // The object is built with only the required properties so the optional ones take their
        // data-class defaults. reader.path here points past the object's end.
        val result = GeofenceMessage(
            messageId = messageId ?: throw JsonDataException("Required property 'messageId' missing at ${reader.path}"),
            id = id ?: throw JsonDataException("Required property 'id' missing at ${reader.path}"),
            lat = lat ?: throw JsonDataException("Required property 'lat' missing at ${reader.path}"),
            long = longitude
                ?: throw JsonDataException("Required property 'long' missing at ${reader.path}"),
            radius = radius ?: throw JsonDataException("Required property 'radius' missing at ${reader.path}"),
            message = message
                ?: throw JsonDataException("Required property 'message' missing at ${reader.path}")
        )

        // copy replaces a default only when the key was present. For example {"trigger": 2} gives
        // trigger 2, and no trigger key gives 1.
        return result.copy(
            expirationDate = if (expirationDateSet) expirationDate else result.expirationDate,
            trigger = trigger ?: result.trigger,
            triggerOnInit = if (triggerOnInitSet) triggerOnInit else result.triggerOnInit,
            dwellTime = if (dwellTimeSet) dwellTime else result.dwellTime,
            responsiveness = if (responsivenessSet) responsiveness else result.responsiveness,
            limit = if (limitSet) limit else result.limit,
            rateLimit = if (rateLimitSet) rateLimit else result.rateLimit
        )
    }

    override fun toJson(writer: JsonWriter, value: GeofenceMessage?) {
        // Writing null directly fails: callers must use nullSafe() to allow a null
        // GeofenceMessage.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in " +
                ".nullSafe() to write nullable values.")
        }

        // Keys are written in the same order as options.
        writer.beginObject()
        writer.name("message_id")
        stringAdapter.toJson(writer, value.messageId)
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("lat")
        doubleAdapter.toJson(writer, value.lat)
        writer.name("long")
        doubleAdapter.toJson(writer, value.long)
        writer.name("radius")
        floatAdapter.toJson(writer, value.radius)
        writer.name("expiration_date")
        // A null value goes through writer.nullValue(). If the writer does not serialize nulls,
        // the pending name is dropped as well, so the key is left out.
        nullableDateAdapter.toJson(writer, value.expirationDate)
        writer.name("trigger")
        intAdapter.toJson(writer, value.trigger)
        writer.name("trigger_on_init")
        nullableBooleanAdapter.toJson(writer, value.triggerOnInit)
        writer.name("dwell_time")
        // dwell_time, responsiveness and rate_limit are written through the same Millis-qualified
        // adapter used when reading.
        nullableTimeAtMillisAdapter.toJson(writer, value.dwellTime)
        writer.name("responsiveness")
        nullableTimeAtMillisAdapter.toJson(writer, value.responsiveness)
        writer.name("limit")
        nullableIntAdapter.toJson(writer, value.limit)
        writer.name("rate_limit")
        nullableTimeAtMillisAdapter.toJson(writer, value.rateLimit)
        writer.name("message")
        mapOfStringAnyAdapter.toJson(writer, value.message)
        writer.endObject()
    }

    /**
     * The result, "GeneratedJsonAdapter(GeofenceMessage)", is 37 characters, so the initial
     * capacity of 39 means the builder never grows.
     */
    override fun toString(): String = buildString(39) {
            append("GeneratedJsonAdapter(")
            append("GeofenceMessage")
            append(')')
        }
}
