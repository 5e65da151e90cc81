package app.sdk.core.tracking

import app.messaging.upstream.UpstreamMessenger
import app.sdk.core.RegistrationManager
import app.sdk.core.base.SdkConfig
import app.topic.PostOfficeHolder
import app.topic.TopicManagerHolder
import c.a.a.util.AppInfoProvider

/** The analytics view of the SDK core: the objects analytics tracking sends and reads through. */
class AnalyticsTracker(
        val postOffice: UpstreamMessenger,
        val postOfficeHolder: PostOfficeHolder,
        val registrationManager: RegistrationManager,
        val topicManagerHolder: TopicManagerHolder,
        val sdkConfig: SdkConfig,
        val appInfo: AppInfoProvider
)
