/*
 * Provides a per-install id: a random UUID created on first read, stored, and returned unchanged
 * afterwards.
 */
package app.sdk.core

import c.a.a.util.PreferenceStore
import java.util.UUID

/** Identifies this install: a random id made on first use and kept in the store. */
class Collector(store: PreferenceStore) {
    private val idPref = store.preference("instance_id", "")

    val instanceId: String
        /**
         * Synchronized, so concurrent first reads share one id.
         */
        @Synchronized get() = idPref.get().ifEmpty { UUID.randomUUID().toString().also { idPref.set(it) } }
}
