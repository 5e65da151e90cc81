package c.a.a.util

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit

object DurationAdapterFactory: JsonAdapter.Factory {
    private val timeUnitAnnotations = setOf(
        CacheMarker::class.java,
        RuntimeFlag::class.java,
        ConfigMarker::class.java,
        LocationMarker::class.java,
        RetainedMarker::class.java
    )

    /**
     * Only Duration is handled. The first matching annotation decides the unit, and no marker
     * means milliseconds.
     */
    override fun create(type: Type, annotations: MutableSet<out Annotation>, moshi: Moshi): JsonAdapter<*>? {
        if (type == Duration::class.java) {
            for (annotation in annotations) {
                for (timeUnitAnnotation in timeUnitAnnotations) {
                    if (annotation.annotationClass.java == timeUnitAnnotation) {
                        return DurationJsonAdapter(timeUnitAnnotation)
                    }
                }
            }
            return DurationJsonAdapter(CacheMarker::class.java)
        }

        return null
    }

    /**
     * The unit key is matched by Class identity against the five marker classes. Any other value
     * throws on read and write.
     */
    class DurationJsonAdapter(private val annotationClass: Any) : JsonAdapter<Duration>() {
        override fun fromJson(reader: JsonReader): Duration? {
            val value = reader.nextLong()
            val timeUnit = when (annotationClass) {
                CacheMarker::class.java -> TimeUnit.MILLISECONDS
                RuntimeFlag::class.java -> TimeUnit.SECONDS
                ConfigMarker::class.java -> TimeUnit.MINUTES
                LocationMarker::class.java -> TimeUnit.HOURS
                RetainedMarker::class.java -> TimeUnit.DAYS
                else -> throw IllegalArgumentException("Invalid time unit annotation $annotationClass")
            }
            return Duration(value, timeUnit)
        }

        /**
         * The written number uses the same unit that reading expects, so a value round-trips.
         * Converting to a coarser unit truncates, so 90 minutes under LocationMarker is written as
         * 1.
         */
        override fun toJson(writer: JsonWriter, value: Duration?) {
            writer.value(
                when (annotationClass) {
                    CacheMarker::class.java -> value?.getMillis()
                    RuntimeFlag::class.java -> value?.getSeconds()
                    ConfigMarker::class.java -> value?.let { it.unit.toMinutes(it.amount) }
                    LocationMarker::class.java -> value?.getHours()
                    RetainedMarker::class.java -> value?.getDays()
                    else -> throw IllegalArgumentException("Invalid time unit annotation $annotationClass")
                }
            )
        }
    }
}
