/*
 * Moshi adapter pair that maps a Date to its epoch milliseconds and back without loss.
 */
package co.brimevio.plus.internal

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.util.Date

/** Writes dates as epoch milliseconds. */
class DateAdapter {
    @ToJson
    fun toJson(date: Date): Long = date.time

    @FromJson
    fun fromJson(millis: Long): Date = Date(millis)
}
