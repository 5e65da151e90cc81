package app.di

import android.content.Context
import app.config.MoshiProvider
import app.topic.MoshiConfigurator
import dagger.internal.Factory

internal class ContextProvider(private val module: ContextModule) : Factory<Context> {
    override fun get(): Context = module.context
}

/** The SDK's Moshi, with its custom adapters registered. */
internal class ConfigProvider(private val module: ContextModule) : Factory<MoshiProvider> {
    override fun get() = MoshiProvider().apply { reconfigure(MoshiConfigurator) }
}
