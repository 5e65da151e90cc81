/*
 * Dagger factories that build core objects from their injected dependencies. Each get() resolves
 * its providers at that moment and constructs a new instance, so whether an object is shared
 * depends on how the component scopes these factories.
 */
package app.sdk.core

import android.content.Context
import app.messaging.upstream.UpstreamMessenger
import app.topic.AppManifest
import app.topic.TopicManager
import c.a.a.util.AppInfoProvider
import c.a.a.util.PreferenceStore
import co.brimevio.plus.BrimevioLifecycle
import co.brimevio.plus.messaging.fcm.FcmTopicSubscriber
import dagger.internal.Factory
import javax.inject.Provider

/** Builds the AppManifest and reads the manifest's settings into it. */
internal class AppManifestProvider(private val appInfo: Provider<AppInfoProvider>) : Factory<AppManifest> {
    /**
     * readManifest runs inside apply, so the manifest returned is already filled from the app's
     * manifest settings.
     */
    override fun get() = AppManifest(appInfo.get()).apply { readManifest() }
}

internal class CollectorProvider(private val store: Provider<PreferenceStore>) : Factory<Collector> {
    override fun get() = Collector(store.get())
}

internal class LifecycleProvider(private val context: Provider<Context>) : Factory<BrimevioLifecycle> {
    override fun get() = BrimevioLifecycle(context.get())
}

/**
 * Providers are resolved only when get() runs. Each call resolves all four, and the TopicManager's
 * constructor receives them in this order.
 */
internal class TopicManagerProvider(
    private val fcmTopicSubscriber: Provider<FcmTopicSubscriber>,
    private val postOffice: Provider<UpstreamMessenger>,
    private val appManifest: Provider<AppManifest>,
    private val store: Provider<PreferenceStore>
) : Factory<TopicManager> {
    override fun get() = TopicManager(fcmTopicSubscriber.get(), postOffice.get(), appManifest.get(), store.get())
}

internal class UserTrackerProvider(
    private val postOffice: Provider<UpstreamMessenger>,
    private val store: Provider<PreferenceStore>
) : Factory<UserTracker> {
    override fun get() = UserTracker(postOffice.get(), store.get())
}
