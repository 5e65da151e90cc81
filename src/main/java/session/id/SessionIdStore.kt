/*
 * Persists a session id under "user_session_id", defaulting to RandomUtils.randomString(16),
 * evaluated once per store.
 */
package session.id

import c.a.a.util.PreferenceStore
import c.a.a.util.RandomUtils

class SessionIdStore(storage: PreferenceStore) {
    private val sessionIdProperty =
        storage.preference("user_session_id", RandomUtils.randomString(16))
    var sessionId by sessionIdProperty
}
