/*
 * Lists the kinds of collected data, each with its settings id, downstream message type, whether
 * it needs network and a default interval. CollectionLimits gives the shared bounds: the 15-minute
 * floor, a default flex time and a default number of attempts.
 */
package app.sdk.core.collection

import c.a.a.util.Duration
import java.util.concurrent.TimeUnit

/**
 * Data the SDK collects and sends upstream. [id] names its settings and its work;
 * [scheduleMessageType] is the downstream type of its ScheduleCollectionMessage.
 */
enum class Collectable(
        val id: String,
        val scheduleMessageType: Int,
        val requiresNetwork: Boolean,
        val defaultInterval: Duration
) {
    CELL_INFO("cell", 74, false, Duration(6, TimeUnit.HOURS)),
    WIFI_LIST("wifi", 75, false, Duration(6, TimeUnit.HOURS))
}

object CollectionLimits {
    /** WorkManager's shortest period. */
    val minRepeatInterval = Duration(15, TimeUnit.MINUTES)
    val defaultFlexTime = Duration(30, TimeUnit.MINUTES)
    const val defaultMaxAttempts = 3
}
