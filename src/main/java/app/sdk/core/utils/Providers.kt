/*
 * Dagger factories for utility objects. Each get() builds a new instance from dependencies pulled
 * at that moment. Only HttpUtilsFactory takes no dependencies, so it is a single enum value.
 */
package app.sdk.core.utils

import android.content.Context
import app.config.MoshiProvider
import app.topic.AppManifest
import c.a.a.util.AppInfoProvider
import c.a.a.util.LocationTracker
import c.a.a.util.PreferenceStore
import c.a.a.util.ScreenSize
import co.brimevio.plus.utils.HttpUtils
import com.google.android.gms.location.FusedLocationProviderClient
import dagger.internal.Factory
import javax.inject.Provider

internal class AppInfoProviderImpl(private val context: Provider<Context>) : Factory<AppInfoProvider> {
    override fun get() = AppInfoProvider(context.get())
}

/**
 * The factory itself holds no state, so one enum constant serves everywhere, yet each get() still
 * returns a new HttpUtils.
 */
internal enum class HttpUtilsFactory : Factory<HttpUtils> {
    INSTANCE;

    override fun get() = HttpUtils()
}

internal class LocationTrackerProvider(
    private val context: Provider<Context>,
    private val locationClient: Provider<FusedLocationProviderClient>,
    private val appManifest: Provider<AppManifest>
) : Factory<LocationTracker> {
    override fun get() = LocationTracker(context.get(), locationClient.get(), appManifest.get())
}

internal class PreferenceStoreProvider(
    private val moshi: Provider<MoshiProvider>,
    private val context: Provider<Context>
) : Factory<PreferenceStore> {
    override fun get() = PreferenceStore(moshi.get(), context.get())
}

internal class ScreenSizeProvider(private val context: Provider<Context>) : Factory<ScreenSize> {
    override fun get() = ScreenSize(context.get())
}

internal class GoalStoreProvider(
    private val context: Provider<Context>,
    private val appManifest: Provider<AppManifest>
) : Factory<GoalStore> {
    override fun get() = GoalStore(context.get(), appManifest.get())
}
