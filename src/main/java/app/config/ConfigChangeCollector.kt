package app.config

import app.sdk.core.base.SdkConfig
import io.reactivex.functions.Consumer

class ConfigChangeCollector<T>(val store: SdkConfig) : Consumer<T> {
    override fun accept(t: T) {
        store.pendingChanges += (t as SdkConfig.ConfigChange)
    }
}
