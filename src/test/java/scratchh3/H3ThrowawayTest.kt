package scratchh3

import android.os.Looper
import app.config.ComponentLocator
import app.di.BrimevioComponent
import app.topic.PushManager
import app.topic.TopicSubscribeAction
import app.topic.TopicUnsubscribeAction
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// throwaway check of the SDK start (H3); to be deleted
@RunWith(RobolectricTestRunner::class)
class H3ThrowawayTest {
    private fun waitFor(ms: Long = 15000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return true
            Thread.sleep(20)
        }
        return false
    }

    @Test fun flow() {
        app.logging.Logger.addHandler(app.logging.LogHandler { e -> println("LOG " + e.level + " " + e.tags + " " + e.message + " " + e.throwable + " " + e.logData) })
        println("H3 before=" + PushManager.isInitialized())
        if (!PushManager.isInitialized()) app.di.BrimevioInitProvider().initialize(org.robolectric.RuntimeEnvironment.getApplication())
        var initCalls = 0
        PushManager.setInitListener(object : PushManager.Callback { override fun a() { initCalls++ } })
        println("H3 init=" + waitFor { PushManager.isInitialized() } + " reg=" + waitFor { PushManager.isRegistered() } + " initCalls=" + waitFor { initCalls == 1 })
        val core = ComponentLocator.getComponent(BrimevioComponent::class.java)!!.core
        PushManager.setEmail("a@b.c"); PushManager.setMobile("09120000000"); PushManager.setId("42")
        val ut = core.getUserTracker()
        println("H3 user=" + ut.email + "," + ut.phoneNumber + "," + ut.customId)
        var subDone = false; var unsubDone = false
        core.getLifecycle().waitForInit().subscribe(TopicSubscribeAction(core, "news", object : PushManager.Callback { override fun a() { subDone = true } }))
        println("H3 sub=" + waitFor { subDone } + " topics=" + core.getLogger().topics + " fcm=" + FirebaseMessaging.getInstance().topics)
        core.getLifecycle().waitForInit().subscribe(TopicUnsubscribeAction(core, "news", object : PushManager.Callback { override fun a() { unsubDone = true } }))
        println("H3 unsub=" + waitFor { unsubDone } + " topics=" + core.getLogger().topics)
        var tagsDone = false
        PushManager.addTags(mapOf("city" to "tehran", "plan" to "gold"), object : PushManager.Callback { override fun a() { tagsDone = true } })
        println("H3 tags=" + waitFor { tagsDone && ut.tagManager.getTags().size == 2 } + " " + ut.tagManager.getTags())
        val fm = FirebaseMessaging.getInstance()
        waitFor(8000) { false }
        println("H3 sent=" + fm.sent.map { it.data })
    }
}
