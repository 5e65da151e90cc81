/*
 * Dagger factory: each get() builds a new MessageQueue from the current config and preference
 * store.
 */
package app.sdk.core.base.task

import app.sdk.core.base.SdkConfig
import c.a.a.util.PreferenceStore
import dagger.internal.Factory
import javax.inject.Provider

internal class MessageQueueProvider(
    private val config: Provider<SdkConfig>,
    private val store: Provider<PreferenceStore>
) : Factory<MessageQueue> {
    override fun get() = MessageQueue(config.get(), store.get())
}
