/*
 * Both switches are properties delegated to the preference store, so every read and write goes
 * through stored preferences, and both default to on. The listener is held only in memory.
 */
package app.notification

import c.a.a.util.PreferenceStore

/** User-side notification settings, kept in the SDK's preference store, and the app's listener. */
class NotificationSettings(storage: PreferenceStore) {
    /**
     * Volatile, so a listener set on one thread is seen by reads on other threads.
     */
    @Volatile
    var notificationListener: NotificationListener? = null

    /** Off: messages are dropped instead of posted. */
    var notificationsEnabled: Boolean by storage.preference("notification_enabled", true)

    /** Off: a message's own sound is never played; the default notification sound is used. */
    var customSoundEnabled: Boolean by storage.preference("notification_custom_sound_enabled", true)

    fun isCustomSoundEnabled(): Boolean = customSoundEnabled
}
