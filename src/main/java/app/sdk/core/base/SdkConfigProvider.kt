/*
 * Dagger factory: each get() builds a new SdkConfig, with its own cache, pending list and persist
 * subscription.
 */
package app.sdk.core.base

import android.content.Context
import app.config.MoshiProvider
import dagger.internal.Factory
import javax.inject.Provider

internal class SdkConfigProvider(
    private val context: Provider<Context>,
    private val moshi: Provider<MoshiProvider>
) : Factory<SdkConfig> {
    override fun get() = SdkConfig(context.get(), moshi.get())
}
