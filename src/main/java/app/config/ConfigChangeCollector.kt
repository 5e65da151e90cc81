package app.config

import l.a.y.d_2

class ConfigChangeCollector<T>(val store: SdkConfig) : d_2<T> {
    override fun d(t: T) {
        store.pendingChanges += (t as SdkConfig.ConfigChange)
    }
}
