/*
 * Keeps the user's email, phone number and custom id in the preference store and sends all three
 * upstream whenever one changes. It also checks tags and sends them through a
 * TagSubscriptionManager that shares the same post office and store.
 */
package app.sdk.core

import app.messaging.upstream.ParcelStatus
import app.messaging.upstream.UpstreamMessenger
import app.topic.TagSubscriptionManager
import c.a.a.util.PreferenceDelegate
import c.a.a.util.PreferenceStore
import co.brimevio.plus.messages.upstream.UserIdUpdateMessage

/**
 * The user's email, phone number and custom id, stored and sent upstream when they change, and
 * the user's tags.
 */
class UserTracker(private val postOffice: UpstreamMessenger, store: PreferenceStore) {
    val tagManager = TagSubscriptionManager(postOffice, store)

    private val emailPref = store.preference("user_email", "")
    private val phonePref = store.preference("user_phone", "")
    private val customIdPref = store.preference("user_custom_id", "")

    /**
     * An empty stored value reads as null, so setting "" clears a field and sends it as null.
     */
    val email: String? get() = emailPref.get().ifEmpty { null }
    val phoneNumber: String? get() = phonePref.get().ifEmpty { null }
    val customId: String? get() = customIdPref.get().ifEmpty { null }

    fun setEmail(email: String) = update(emailPref, email)

    fun setPhoneNumber(phone: String) = update(phonePref, phone)

    fun setCustomId(id: String) = update(customIdPref, id)

    /** Stores the new value and sends all three; an unchanged value sends nothing. */
    @Synchronized
    private fun update(pref: PreferenceDelegate<String>, value: String) {
        // Setting the same value again sends nothing.
        if (pref.get() == value) return
        pref.set(value)
        // The getters are read after the new value is stored, so the message carries the updated
        // field together with the other two current values.
        postOffice.sendMessage(UserIdUpdateMessage(email, phoneNumber, customId), ParcelStatus.SOON)
    }

    /** Checks [tags] before they are added: at least one, with non-blank names. */
    fun updateTags(tags: Map<String, String>) {
        // Only checks the tags, throwing IllegalArgumentException for an empty map or a blank
        // name. It neither stores nor sends them.
        require(tags.isNotEmpty()) { "No tags given" }
        require(tags.keys.none { it.isBlank() }) { "Tag names must not be blank" }
    }

    /** Sends the tags upstream and stores them once sent; returns when both are done (callers notify after). */
    fun addTagsToUpstream(tags: Map<String, String>) {
        // Blocks the calling thread until the subscription finishes. Any error is turned into
        // completion, so the call returns normally in both cases.
        tagManager.subscribe(tags).onErrorComplete().blockingAwait()
    }
}
