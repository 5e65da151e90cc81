package co.brimevio.plus.datalytics

import app.messaging.upstream.ParcelStatus
import c.a.a.util.Duration

/** How often a collectable is collected (with WorkManager flex) and how urgently it is sent. */
data class CollectorSettings(
        val repeatInterval: Duration,
        val flexTime: Duration,
        val sendPriority: ParcelStatus,
        val maxAttempts: Int
)
