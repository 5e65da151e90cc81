package app.sdk.core.tracking

import app.messaging.upstream.UpstreamMessenger
import app.sdk.core.RegistrationManager
import app.sdk.core.SessionHandler
import app.sdk.core.SessionMessenger
import app.sdk.core.base.SdkConfig
import c.a.a.util.AppInfoProvider

/** The analytics view of the SDK core: the objects analytics tracking sends and reads through. */
class AnalyticsTracker(
        val postOffice: UpstreamMessenger,
        val sessionMessenger: SessionMessenger,
        val registrationManager: RegistrationManager,
        val sessionHandler: SessionHandler,
        val sdkConfig: SdkConfig,
        val appInfo: AppInfoProvider
)
