package app.sdk.core

import app.messaging.upstream.UpstreamMessenger

/** The analytics entry point registered in ComponentLocator: events go to [postOffice]. */
class AnalyticsComponent(val postOffice: UpstreamMessenger)

/** What an analytics event records. */
enum class EventAction {
    /** An event named by the host app. */
    CUSTOM
}
