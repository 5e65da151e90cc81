package c.a.a.util

/**
 * Writes the pending edits of the store to its shared preferences.
 */
internal class PreferenceFlusher(private val store: PreferenceStore) : (Boolean) -> Unit {
    override fun invoke(flush: Boolean) {
        val pushEditor = store.sharedPreferences.edit()

        // Apply pending edits
        store.pendingEdits.values.forEach {
            it.applyTo(pushEditor)
        }

        // Apply pending updates
        store.pendingUpdates.forEach {
            // Values of any other type are skipped without notice.
            when (val v = it.value) {
                is String -> pushEditor.putString(it.key, v)
                is Int -> pushEditor.putInt(it.key, v)
                is Long -> pushEditor.putLong(it.key, v)
                is Boolean -> pushEditor.putBoolean(it.key, v)
                is Float -> pushEditor.putFloat(it.key, v)
            }
        }

        // Apply pending removals
        store.pendingRemovals.forEach {
            // Removals go last, so a key both updated and removed ends up removed.
            pushEditor.remove(it)
        }

        pushEditor.apply()
        // Only updates and removals are cleared; pendingEdits stay and are applied again on every
        // flush.
        store.pendingUpdates.clear()
        store.pendingRemovals.clear()
    }
}
