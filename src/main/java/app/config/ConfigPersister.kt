package app.config

import app.logging.Logger
import app.sdk.core.base.SdkConfig

class ConfigPersister(val store: SdkConfig) : (Any?) -> Unit {
    override fun invoke(t: Any?) {
        var editor = store.preferences.edit()

        // Change type 0 is an update, 1 is a removal
        store.pendingChanges.forEach { change ->
            when (change.type) {
                0 -> editor.putString(change.key, change.value)
                1 -> editor.remove(change.key)
            }
        }

        editor.apply()

        Logger.trace("Config", "Persisted ${store.pendingChanges.size} config changes", "Changes" to store.pendingChanges.map {
            when (it.type) {
                0 -> "UPDATE ${it.key} -> ${it.value}"
                1 -> "REMOVE ${it.key}"
                else -> "UNKNOWN CHANGE"
            }
        })

        // Clear persisted changes
        store.pendingChanges.clear()
        store.cache.clear()
    }
}
