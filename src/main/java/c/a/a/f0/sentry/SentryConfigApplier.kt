/*
 * Copies each field of an incoming SentryConfigMessage that is not null into the handler's
 * SdkConfig under a fixed key, so settings for null fields keep their stored value.
 */
package c.a.a.f0.sentry

import app.logging.LogLevel
import co.brimevio.plus.sentry.messages.downstream.SentryConfigMessage
import shared.ext.common.helpers.ofSeconds

internal class SentryConfigApplier(
        private val handler: SentryConfigHandler
) : (SentryConfigMessage) -> Unit {
    override fun invoke(newConfig: SentryConfigMessage) {
        handler.brimevioConfig.apply {
            newConfig.enabled?.let { setBoolean("sentry_enabled", it) }
            newConfig.dsn?.let { setString("sentry_dsn", it) }
            newConfig.level?.let { setEnum("sentry_level", LogLevel::class.java, it) }
            // The interval goes through toInt before ofSeconds, and its millis value is what gets
            // stored.
            newConfig.reportInterval?.let { setLong("sentry_report_interval", ofSeconds(it.toInt()).millis) }
        }
    }
}
