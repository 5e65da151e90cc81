/*
 * Provides Moshi JSON adapters for Duration that read and write a bare long number whose unit
 * comes from an annotation on the field. create takes the first annotation on the element that
 * matches one of the five unit annotations, or falls back to millis when none matches. It passes
 * that annotation class to DurationJsonAdapter, which maps the class to a TimeUnit on every read
 * and write.
 */
package c.a.a.util

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit

object DurationAdapterFactory: JsonAdapter.Factory {
    /**
     * These are the only annotations create recognises; any other annotation on the element is
     * ignored.
     */
    private val timeUnitAnnotations = setOf(
        Millis::class.java,
        Seconds::class.java,
        Minutes::class.java,
        Hours::class.java,
        Days::class.java
    )

    override fun create(type: Type, annotations: MutableSet<out Annotation>, moshi: Moshi): JsonAdapter<*>? {
        // Returning null for any other type lets Moshi try its other factories.
        if (type == Duration::class.java) {
            for (annotation in annotations) {
                for (timeUnitAnnotation in timeUnitAnnotations) {
                    if (annotation.annotationClass.java == timeUnitAnnotation) {
                        return DurationJsonAdapter(timeUnitAnnotation)
                    }
                }
            }
            return DurationJsonAdapter(Millis::class.java)
        }

        return null
    }

    class DurationJsonAdapter(private val annotationClass: Any) : JsonAdapter<Duration>() {
        override fun fromJson(reader: JsonReader): Duration? {
            // For example, 5 under Seconds becomes Duration(5, SECONDS), keeping that unit rather
            // than converting to millis.
            val value = reader.nextLong()
            val timeUnit = when (annotationClass) {
                Millis::class.java -> TimeUnit.MILLISECONDS
                Seconds::class.java -> TimeUnit.SECONDS
                Minutes::class.java -> TimeUnit.MINUTES
                Hours::class.java -> TimeUnit.HOURS
                Days::class.java -> TimeUnit.DAYS
                else -> throw IllegalArgumentException("Invalid time unit annotation $annotationClass")
            }
            return Duration(value, timeUnit)
        }

        /**
         * The written number uses the same unit that reading expects, so a value round-trips.
         * Converting to a coarser unit truncates, so 90 minutes under Hours is written as
         * 1.
         */
        override fun toJson(writer: JsonWriter, value: Duration?) {
            writer.value(
                when (annotationClass) {
                    Millis::class.java -> value?.getMillis()
                    Seconds::class.java -> value?.getSeconds()
                    // Duration has no minutes getter, so the stored amount is converted to minutes
                    // directly.
                    Minutes::class.java -> value?.let { it.unit.toMinutes(it.amount) }
                    Hours::class.java -> value?.getHours()
                    Days::class.java -> value?.getDays()
                    else -> throw IllegalArgumentException("Invalid time unit annotation $annotationClass")
                }
            )
        }
    }
}
