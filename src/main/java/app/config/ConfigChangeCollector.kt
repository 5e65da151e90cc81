/*
 * Adds each incoming config change to the store's pending list, so that a later persist step
 * writes them all out.
 */
package app.config

import app.sdk.core.base.SdkConfig
import io.reactivex.functions.Consumer

class ConfigChangeCollector(val store: SdkConfig) : Consumer<SdkConfig.ConfigChange> {
    override fun accept(change: SdkConfig.ConfigChange) {
        store.pendingChanges += change
    }
}
