package app.sdk.core

import android.content.Context
import app.config.MoshiProvider
import app.messaging.upstream.UpstreamMessenger
import app.sdk.core.base.SdkConfig
import app.sdk.core.base.task.MessageQueue
import app.sdk.core.messaging.DeviceStore
import app.sdk.core.messaging.fcm.FcmServiceManager
import app.sdk.core.messaging.fcm.FcmTokenStore
import app.sdk.core.utils.GoalStore
import app.topic.AppManifest
import app.topic.TopicManager
import c.a.a.util.AppInfoProvider
import c.a.a.util.LocationTracker
import co.brimevio.plus.BrimevioLifecycle

/** The session's view of the SDK core: the objects a session needs, as built by the core component. */
class SessionTracker(
        val registrationManager: RegistrationManager,
        val appManifest: AppManifest,
        val postOffice: UpstreamMessenger,
        val messageQueue: MessageQueue,
        val sdkConfig: SdkConfig,
        val deviceStore: DeviceStore,
        val context: Context,
        val moshi: MoshiProvider,
        val topicManager: TopicManager,
        val appInfo: AppInfoProvider,
        val goalStore: GoalStore,
        val fcmServiceManager: FcmServiceManager,
        val lifecycle: BrimevioLifecycle,
        val fcmTokenStore: FcmTokenStore,
        val userTracker: UserTracker,
        val locationTracker: LocationTracker
)
