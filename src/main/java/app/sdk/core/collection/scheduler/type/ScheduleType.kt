/*
 * Maps the JSON strings "schedule" and "immediate" to the two collection modes.
 */
package app.sdk.core.collection.scheduler.type

import com.squareup.moshi.Json

/**
 * Types of scheduling for collection tasks
 */
enum class ScheduleType {
    @Json(name = "schedule")
    SCHEDULE,
    @Json(name = "immediate")
    IMMEDIATE
}
