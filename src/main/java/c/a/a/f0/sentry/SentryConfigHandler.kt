/*
 * Bundles an UpstreamMessenger with the SdkConfig that SentryConfigApplier writes into.
 */
package c.a.a.f0.sentry

import app.sdk.core.base.SdkConfig
import app.messaging.upstream.UpstreamMessenger

internal class SentryConfigHandler(
    val postOffice: UpstreamMessenger,
    val brimevioConfig: SdkConfig
)
