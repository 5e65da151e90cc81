/*
 * When invoked, writes every queued config change into the store's preferences as one batch, logs
 * a readable summary, then empties both the queue and the store's cache. The change passed in is
 * ignored; only the shared queue decides what gets written.
 */
package app.config

import app.logging.Logger
import app.sdk.core.base.SdkConfig

class ConfigPersister(val store: SdkConfig) : (SdkConfig.ConfigChange) -> Unit {
    override fun invoke(lastChange: SdkConfig.ConfigChange) {
        val editor = store.preferences.edit()

        // Change type 0 is an update, 1 is a removal
        store.pendingChanges.forEach { change ->
            when (change.type) {
                SdkConfig.UPDATE -> editor.putString(change.key, change.value)
                // Changes of any other type are skipped here, but they still count toward the
                // logged total and are still cleared.
                SdkConfig.REMOVE -> editor.remove(change.key)
            }
        }

        editor.apply()

        Logger.trace("Config", "Persisted ${store.pendingChanges.size} config changes", "Changes" to store.pendingChanges.map {
            when (it.type) {
                SdkConfig.UPDATE -> "UPDATE ${it.key} -> ${it.value}"
                SdkConfig.REMOVE -> "REMOVE ${it.key}"
                else -> "UNKNOWN CHANGE"
            }
        })

        // Clear persisted changes
        store.pendingChanges.clear()
        store.cache.clear()
    }
}
