/*
 * Counts notification build failures per message and decides when a build step has been tried too
 * often. Counts are kept in a stored map keyed by message id with a three-day EXPIRY. recordError
 * and recordReason read the entry (or start a new ErrorStats), bump one counter, and write the
 * object back. hasExceededAttempts reads only the reason counts and compares them with a
 * configured or default limit for the step.
 */
package app.notification

import app.config.MoshiProvider
import app.sdk.core.base.SdkConfig
import app.ext.days
import c.a.a.util.PreferenceStore
import c.a.a.util.TimedMap
import co.brimevio.plus.notification.messages.downstream.NotificationMessage

class NotificationErrorTracker(
    private val brimevioConfig: SdkConfig,
    brimevioStorage: PreferenceStore,
    moshi: MoshiProvider
) {
    private val errorStats: TimedMap<ErrorStats> = brimevioStorage.createStoredMap(
        "notif_error_stats",
        ErrorStats::class.java,
        ErrorStats.Adapter(moshi.moshi),
        EXPIRY
    )

    fun recordError(message: NotificationMessage, error: NotificationError) {
        // A missing or expired entry starts from an empty ErrorStats.
        val stats = errorStats[message.messageId] ?: ErrorStats()
        val statsErrors = stats.errors
        // For example, a stored count of 2 becomes 3; an absent key becomes 1.
        val currentCount = statsErrors[error] ?: 0
        statsErrors[error] = currentCount + 1
        // Writing back is what stores the change; without it a fresh ErrorStats made on a miss
        // would be lost.
        errorStats[message.messageId] = stats
    }

    /** The counts recorded for a message, or null when none are (or they expired). */
    fun getStats(messageId: String): ErrorStats? = errorStats[messageId]

    /**
     * The reason counts kept here are the ones hasExceededAttempts checks.
     */
    fun recordReason(message: NotificationMessage, reason: NotificationElement) {
        val stats = errorStats[message.messageId] ?: ErrorStats()
        val statsErrors = stats.reasons
        val currentCount = statsErrors[reason] ?: 0
        statsErrors[reason] = currentCount + 1
        errorStats[message.messageId] = stats
    }

    fun hasExceededAttempts(messageId: String, step: NotificationElement): Boolean {
        // The config key ends in the step's JSON form from the Moshi adapter, and -1 is returned
        // when the key is absent.
        val maxAttempts = brimevioConfig.getInteger(
            "notif_build_step_max_attempts_${brimevioConfig.moshi.adapter(NotificationElement::class.java).toJsonValue(step)}",
            -1
        ).let { configValue ->
            // A negative configured value means no limit was set, so the step's default is used
            if (configValue >= 0) configValue else when (step) {
                // For example, CONTENT with no configured limit allows 6: after six recorded
                // reasons, 6 >= 6 gives true. A configured 0 makes every check true.
                NotificationElement.CONTENT -> 6
                NotificationElement.CATEGORY, NotificationElement.BIG_TITLE -> 5
                NotificationElement.IMAGE, NotificationElement.BIG_TEXT, NotificationElement.BUTTONS -> 4
                NotificationElement.COLOR, NotificationElement.ICON -> 3
                else -> 2
            }
        }

        // No entry counts as zero attempts.
        val attempts = errorStats[messageId]?.reasons?.get(step) ?: 0
        return attempts >= maxAttempts
    }

    companion object {
        private val EXPIRY = days(3L)
    }
}
