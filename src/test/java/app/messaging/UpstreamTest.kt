/*
 * Drives the app from its start and checks registration, user data, topics, tags and events
 * against the data the fake FirebaseMessaging recorded as sent. It also checks how acks and send
 * errors change the message store. The top-level helpers are shared with ParcelTest: startUpstream
 * resets WorkManager and restarts the SDK, returning how many sends were already recorded. parcels
 * and sentMessages read only the sends after that count, so traffic from earlier tests is ignored.
 * Payloads are read back with Moshi's untyped adapter, so numbers appear as Doubles.
 */
package app.messaging

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import app.auth.PasswordCipher
import app.messaging.upstream.ParcelStatus
import app.topic.PushManager
import c.a.a.util.AppInfoProvider
import co.brimevio.plus.analytics.messages.upstream.EventMessage
import co.brimevio.plus.messages.upstream.RegistrationMessage
import co.brimevio.plus.messaging.UpstreamMessageState
import co.brimevio.plus.messaging.fcm.FcmService
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.SendException
import com.squareup.moshi.Moshi
import com.valsanex.app.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

// Helpers shared with ParcelTest.

val core get() = PushManager.getCore("test")!!
/**
 * Read on each access, so after a restart it returns the new core's post office; core's !! throws
 * if the "test" core does not exist yet.
 */
val office get() = core.getPostOffice()
/**
 * Each access builds a new service instance.
 */
val fcmService: FcmService get() = Robolectric.setupService(FcmService::class.java)
/** The MainActivity [startUpstream] started last. */
lateinit var mainActivity: MainActivity
/**
 * The untyped adapter turns JSON objects into maps, arrays into lists and numbers into Doubles.
 */
private val anyJson = Moshi.Builder().build().adapter(Any::class.java)

/**
 * A new start of the app's SDK: WorkManager's instance from an earlier test (bound to that test's
 * app) is dropped, the SDK started and its registration waited for. Returns how many parcels FCM
 * had taken before, for [parcels].
 */
fun startUpstream(withApp: Boolean = false): Int {
    // runCatching keeps the start going when there is no WorkManager instance to cancel.
    runCatching { WorkManager.getInstance(RuntimeEnvironment.getApplication()).cancelAllWork() } // an earlier test's sends
    // Clearing both static instances makes the next getInstance build a new WorkManager bound to
    // this test's application.
    ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDelegatedInstance", null)
    ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
    val before = runCatching { FirebaseMessaging.getInstance().sent.size }.getOrDefault(0) // none before FCM starts
    // With withApp, MainActivity is launched and kept in mainActivity; otherwise only the SDK
    // starts.
    if (withApp) mainActivity = startMain().get() else startSdk()
    waitFor { PushManager.isRegistered() }
    return before
}

/** The parcels FCM took after the first [from], each its data read back ("t.." and "types" as JSON) and "id". */
fun parcels(from: Int): List<Map<String, Any?>> = FirebaseMessaging.getInstance().sent.toList().drop(from).map { m ->
    m.data.mapValues { (k, v) -> if (k.startsWith("t") && k != "time") anyJson.fromJson(v) else v } + ("id" to m.messageId)
}

/** The messages of type [type] in the parcels FCM took after [from], once [count] of them are there. */
fun sentMessages(from: Int, type: Int, count: Int): List<Any?> {
    // A type key holds either a list or a single object, and both become a list; a parcel without
    // that type adds nothing.
    val all = { parcels(from).flatMap { p -> p["t$type"].let { if (it is List<*>) it else listOfNotNull(it) } } }
    // count is a minimum, and the result holds every matching message, so callers can check the
    // total themselves.
    waitFor { all().size >= count }
    return all()
}

/** Jobs 10 to 15 of the guide, each from the app's start, read back from what reached FCM. */
@RunWith(RobolectricTestRunner::class)
class UpstreamTest {
    @Test
    fun sdkStartRegistersAndPassesTheStoredUserData() {
        freshProcess()
        // The user data is stored before the start, so registration can pick it up; the password
        // is stored encrypted with PasswordCipher.
        RuntimeEnvironment.getApplication().getSharedPreferences("APP_SHARED_PREFS_POSTEX", 0).edit()
            .putString("token_key", "tk").putString("email_key", "s@example.org").putString("mobile_key", "09120000061")
            .putString("id_key", "61").putString("user_key", "09120000061").putString("pass_key", PasswordCipher.encrypt("pw")).commit()
        val from = startUpstream(withApp = true)
        assertTrue(PushManager.isInitialized())
        // single() requires exactly one registration among the sends after the start.
        val registration = sentMessages(from, RegistrationMessage.TYPE, 1).single() as Map<*, *>
        assertEquals(FirebaseMessaging.getInstance().currentToken, registration["fcm_token"])
        assertEquals("new_registration", registration["cause"])
        // BrimevioRegistrationListener passed the stored email, mobile and id, one update each.
        val stored = mapOf("email" to "s@example.org", "phone_number" to "09120000061", "custom_id" to "61")
        waitFor { stored in sentMessages(from, 14, 3) }
    }

    @Test
    fun anotherAppWhoseLauncherIsDisabledIsReportedDisabled() {
        val app = RuntimeEnvironment.getApplication()
        val other = "org.example.other"
        // Registers a launcher activity for another package whose activity is disabled.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent().addCategory(Intent.CATEGORY_LAUNCHER).setPackage(other),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply {
                packageName = other; name = "$other.Main"; enabled = false; applicationInfo = ApplicationInfo() } })
        assertTrue(AppInfoProvider(app).isAppDisabled(other))
    }

    @Test
    fun userDataCallsAreStoredAndSent() {
        val from = startUpstream(withApp = true)
        val page = mainActivity.bridge
        // The second call passes null email and id. Four type-14 messages are expected, and the
        // last keeps the first call's email and id alongside the new phone, so a null leaves the
        // stored value in place.
        page.setUserDataOnBrimevio("a@example.org", "09120000051", "51")
        page.setUserDataOnBrimevio(null, "09120000052", null)
        idle()
        val sent = sentMessages(from, 14, 4)
        assertEquals(4, sent.size)
        assertEquals(mapOf("email" to "a@example.org", "phone_number" to "09120000052", "custom_id" to "51"), sent.last())
        // The user tracker holds the same merged values as the last message.
        core.getUserTracker().run { assertEquals(listOf("a@example.org", "09120000052", "51"), listOf(email, phoneNumber, customId)) }
    }

    @Test
    fun topicSubscribeAndUnsubscribeAreSentWithCallbacks() {
        val from = startUpstream(withApp = true)
        val a = mainActivity
        // The WebView's shadow exposes the last URL loaded, which is how the javascript callbacks
        // are observed.
        val web = org.robolectric.Shadows.shadowOf(a.web)
        a.bridge.subscribeToBrimevioTopic("news", "onSub")
        waitFor { web.lastLoadedUrl == "javascript: onSub()" }
        // The topic is stored with the suffix shown, not under the bare name passed in.
        assertEquals(setOf("news_valsanex"), core.getTopicManager().topics)
        a.bridge.unSubscribeFromBrimevioTopic("news", "onUnsub")
        waitFor { web.lastLoadedUrl == "javascript: onUnsub()" }
        assertEquals(emptySet<String>(), core.getTopicManager().topics)
        // Type-12 messages carry status 0.0 for the subscribe and 1.0 for the unsubscribe, as
        // Doubles from the untyped adapter.
        assertEquals(listOf(mapOf("topic" to "news_valsanex", "status" to 0.0), mapOf("topic" to "news_valsanex", "status" to 1.0)),
            sentMessages(from, 12, 2))
    }

    @Test
    fun tagsAreStoredAndSent() {
        val from = startUpstream(withApp = true)
        var done = 0
        // done counts calls to the callback; each step waits for its call before the next one
        // starts.
        val callback = object : PushManager.Callback { override fun a() { done++ } }
        PushManager.addTags(mapOf("city" to "tehran", "plan" to "gold"), callback)
        waitFor { done == 1 }
        PushManager.removeTags(listOf("plan"), callback)
        waitFor { done == 2 }
        assertEquals(mapOf("city" to "tehran"), core.getUserTracker().tagManager.getTags())
        // One type-13 message holds the added map and the next holds the removed keys.
        assertEquals(listOf(mapOf("tags_added" to mapOf("city" to "tehran", "plan" to "gold")), mapOf("tags_removed" to listOf("plan"))),
            sentMessages(from, 13, 2))
    }

    @Test
    fun customEventsAreSent() {
        val from = startUpstream(withApp = true)
        val page = mainActivity.bridge
        page.sendBrimevioEvent("bought")
        page.sendBrimevioEvent("shared")
        idle()
        // Each event is sent as a type EventMessage.TYPE message with the action "CUSTOM".
        assertEquals(listOf(mapOf("name" to "bought", "action" to "CUSTOM"), mapOf("name" to "shared", "action" to "CUSTOM")),
            sentMessages(from, EventMessage.TYPE, 2))
    }

    @Test
    fun parcelsGoThroughFcmAndAcksAndSendErrorsAreHandled() {
        val from = startUpstream()
        val store = office.messageStore
        waitFor { parcels(from).isNotEmpty() }
        val first = parcels(from).single()
        val message = FirebaseMessaging.getInstance().sent[from]
        // The parcel is addressed to the sender id at fcm.googleapis.com, with a TTL of 86,400
        // seconds.
        assertEquals(core.getFcmServiceManager().senderId + "@fcm.googleapis.com", message.to)
        assertEquals(86_400, message.ttl)
        // The first parcel holds only the registration: one message, so the id ends "#1" and
        // "types" is ["t10"].
        assertTrue(first["id"].toString(), Regex("[^#]{8}#1").matches(first["id"].toString()))
        assertEquals(listOf("t10"), first["types"])
        assertEquals("android", first["platform"])

        // The ack marks the parcel's messages sent: they leave the store.
        fcmService.onMessageSent(first["id"] as String)
        waitFor { store.all().isEmpty() }

        // Four events in one parcel; FCM finds it too big: two halves, sent on the next flush.
        (1..3).forEach { store.add(EventMessage("e$it", app.sdk.core.EventAction.CUSTOM, null), ParcelStatus.SOON, null) }
        office.sendMessage(EventMessage("e4", app.sdk.core.EventAction.CUSTOM, null), ParcelStatus.IMMEDIATE)
        waitFor { parcels(from).size == 2 }
        val four = parcels(from)[1]
        assertTrue(four["id"].toString().endsWith("#4"))
        fcmService.onSendError(four["id"] as String, SendException(SendException.ERROR_SIZE))
        // Once every message has a parcel id again, the split has been recorded.
        waitFor { store.all().all { (it.state as? UpstreamMessageState.Queued)?.parcelId != null } }
        office.requestSend() // what the debounced FlushTask runs
        waitFor { parcels(from).size == 4 }
        // Sorting by id puts the "-1" half before the "-2" half.
        val (half1, half2) = parcels(from).drop(2).sortedBy { it["id"] as String }
        val prefix = (half1["id"] as String).removeSuffix("-1")
        assertEquals("$prefix-1" to "$prefix-2", half1["id"] to half2["id"])
        // The split keeps the messages' order: e1 and e2 in the first half, e3 and e4 in the
        // second.
        assertEquals(listOf("e1", "e2"), (half1["t43"] as List<*>).map { (it as Map<*, *>)["name"] })
        assertEquals(listOf("e3", "e4"), (half2["t43"] as List<*>).map { (it as Map<*, *>)["name"] })

        // One half acked; the other fails for another reason: its messages are queued again, unbound, one failure counted.
        fcmService.onMessageSent("$prefix-1")
        // TOO_MANY_MESSAGES is not a size error, so this half is requeued whole instead of split.
        fcmService.onSendError("$prefix-2", SendException(SendException.ERROR_TOO_MANY_MESSAGES))
        // Only the failed half's events remain, each with one FCM failure counted.
        waitFor { store.all().map { (it.message as EventMessage).name } == listOf("e3", "e4") && store.all().all { it.sendAttempts["FCM"] == 1 } }
        // None of them is still InFlight under the failed parcel's id.
        assertTrue(store.all().none { (it.state as? UpstreamMessageState.InFlight)?.parcelId == "$prefix-2" })
    }
}
