/*
 * Reads per-collectable overrides from SdkConfig, with keys built from the collectable's id, and
 * turns the stored milliseconds back into a Duration.
 */
package common.util.ext.helpers

import app.messaging.upstream.ParcelStatus
import app.sdk.core.base.SdkConfig
import app.sdk.core.collection.Collectable
import app.sdk.core.collection.CollectionLimits
import c.a.a.util.Duration
import co.brimevio.plus.datalytics.CollectorSettings
import java.util.concurrent.TimeUnit

/**
 * A property, unlike common.time's milliseconds() function; for example, 3600000L.milliseconds is
 * one hour.
 */
val Long.milliseconds get() = Duration(this, TimeUnit.MILLISECONDS)

/** The stored interval ("collectable_interval_<id>", ms) and send priority, or the defaults. */
fun SdkConfig.getCollectorSettings(collectable: Collectable) = CollectorSettings(
        getLong("collectable_interval_${collectable.id}", collectable.defaultInterval.millis).milliseconds,
        CollectionLimits.defaultFlexTime,
        getEnum("collectable_send_priority_${collectable.id}", ParcelStatus::class.java, ParcelStatus.WHENEVER),
        CollectionLimits.defaultMaxAttempts)
