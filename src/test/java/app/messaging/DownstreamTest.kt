/*
 * Feeds FCM data messages straight into FcmService.onMessageReceived and checks that each type key
 * is routed to the handler registered on the post office for that type. Messages from another
 * courier, unknown types and malformed JSON are expected only to be logged. The second test
 * changes the fake FirebaseMessaging token and checks that onNewToken stores the token and queues
 * a RegistrationMessage whose cause is a token change. Both tests start the SDK first, so the
 * component and its post office exist before core is read.
 */
package app.messaging

import android.util.Log
import app.config.ComponentLocator
import app.di.BrimevioComponent
import app.messaging.upstream.MessageType
import app.notification.awaitPosted
import app.topic.PushManager
import co.brimevio.plus.messages.upstream.RegistrationMessage
import co.brimevio.plus.messaging.ParcelParseException
import co.brimevio.plus.messaging.fcm.FcmService
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.valsanex.app.startSdk
import com.valsanex.app.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CopyOnWriteArrayList

/** Job 16: FCM's downstream parcels reach the handler of each message type; a new token re-registers. */
@RunWith(RobolectricTestRunner::class)
class DownstreamTest {
    /**
     * Looked up on every access, after startSdk has run; the !! throws if the component is not
     * registered yet.
     */
    private val core get() = ComponentLocator.getComponent(BrimevioComponent::class.java)!!.core
    /**
     * Each access builds a new service instance through Robolectric's setupService.
     */
    private val service get() = Robolectric.setupService(FcmService::class.java)

    /**
     * A message type that parses its JSON into a plain Map through Moshi, so tests can register
     * handlers for arbitrary type numbers.
     */
    private class NoteType(type: Int) : MessageType<Map<*, *>>(type, { moshi -> moshi.adapter(Map::class.java) })

    @Test
    fun parcelMessagesReachTheirHandlersAndBadOnesAreOnlyLogged() {
        startSdk()
        val notes = CopyOnWriteArrayList<String>()
        // Both handlers append to one list, so the list's order shows the order in which parts
        // were handled.
        core.getPostOffice().registerHandler(NoteType(50)) { notes += it["text"].toString() }
        core.getPostOffice().registerHandler(NoteType(51)) { notes += it["text"].toString() }
        // The message id is built from the number of data pairs, so the two calls below get
        // different ids.
        fun receive(vararg data: Pair<String, String>) = service.onMessageReceived(RemoteMessage.Builder("brimevio")
            .setMessageId("p" + data.size).setData(mapOf(*data)).build())

        // The courier is not the SDK's, so this whole message is expected to be ignored: "not
        // ours" never appears in notes.
        receive("courier" to "other", "t50" to """{"text":"not ours"}""")
        // Here t50 holds an array, so each element is handled separately ("one", "two"). t51 is
        // cut-off JSON, t999 has no handler, and t1 carries the title awaited below.
        receive("courier" to "Brimevio", "t50" to """[{"text":"one"},{"text":"two"}]""", "t51" to """{"text":""",
            "t999" to "{}", "t1" to """{"message_id":"d1","title":"Delivered"}""")

        awaitPosted("Delivered")
        waitFor { notes.size == 2 }
        assertEquals(listOf("one", "two"), notes)
        // The unknown type and the unparsable message are logged as problems; nothing is thrown.
        val problems = { ShadowLog.getLogs().filter { it.type >= Log.WARN } }
        // One warning-or-worse log must carry a ParcelParseException (from t51), and another must
        // mention the unknown type 999.
        waitFor { problems().any { it.throwable is ParcelParseException } && problems().any { "999" in it.msg } }
    }

    @Test
    fun newTokenIsStoredAndRegistered() {
        startSdk()
        waitFor { PushManager.isRegistered() }
        val fcm = FirebaseMessaging.getInstance()
        // The original token is saved so the finally block can restore it for later tests.
        val before = fcm.currentToken
        try {
            fcm.currentToken = before + "-new"
            // Delivers the changed token as FCM would when it issues a new one.
            service.onNewToken(fcm.currentToken)
            // Re-read on each poll, this keeps only the registration messages among everything in
            // the store.
            val registrations = {
                core.getPostOffice().messageStore.all().map { it.message }.filterIsInstance<RegistrationMessage>()
            }
            waitFor { registrations().any { it.fcmToken == fcm.currentToken } }
            assertEquals(fcm.currentToken, core.getFcmContext().fcmTokenStore.token)
            // single() requires exactly one registration with the new token, and its cause must be
            // token_change.
            assertEquals("token_change", registrations().single { it.fcmToken == fcm.currentToken }.cause)
        } finally {
            fcm.currentToken = before
        }
    }
}
