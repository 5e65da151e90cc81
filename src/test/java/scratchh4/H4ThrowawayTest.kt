package scratchh4

import android.os.Looper
import app.config.ComponentLocator
import app.di.BrimevioComponent
import app.messaging.upstream.ParcelStatus
import app.topic.PushManager
import co.brimevio.plus.messaging.fcm.FcmService
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.messaging.SendException
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// throwaway check of the upstream pipeline (H4); to be deleted
@RunWith(RobolectricTestRunner::class)
class H4ThrowawayTest {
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
        org.robolectric.shadows.ShadowLog.getLogs().forEach { println("LOG ${it.tag}: ${it.msg} ${it.throwable}") }
        org.robolectric.shadows.ShadowLog.stream = System.out
        println("handlers=" + app.logging.Logger.handlers + " core=" + ComponentLocator.getComponent(BrimevioComponent::class.java))
        if (!PushManager.isInitialized()) org.robolectric.Robolectric.setupContentProvider(app.di.BrimevioInitProvider::class.java, "com.valsanex.app.brimevioinitprovider")
        println("init=" + waitFor { PushManager.isInitialized() } + " reg=" + waitFor { PushManager.isRegistered() })
        val fm = FirebaseMessaging.getInstance()
        println("sent1=" + waitFor { fm.sent.isNotEmpty() } + " " + fm.sent)
        val core = ComponentLocator.getComponent(BrimevioComponent::class.java)!!.core
        val po = core.getPostOffice()
        println("store=" + po.messageStore.all())
        val svc = FcmService()
        svc.onMessageSent(fm.sent[0].messageId!!)
        println("acked=" + waitFor { po.messageStore.all().isEmpty() } + " store=" + po.messageStore.all())
        PushManager.setEmail("a@b.c")
        PushManager.setMobile("09120000000")
        println("sent2=" + waitFor(20000) { fm.sent.size >= 2 } + " " + fm.sent.drop(1))
        println("store=" + po.messageStore.all())
        val id2 = fm.sent.last().messageId!!
        svc.onSendError(id2, SendException(SendException.ERROR_SIZE))
        println("split=" + waitFor { po.messageStore.all().all { it.state is co.brimevio.plus.messaging.UpstreamMessageState.Queued } } + " " + po.messageStore.all().map { it.state.let { s -> (s as? co.brimevio.plus.messaging.UpstreamMessageState.Queued)?.parcelId } })
        // split halves are bound; a generic error on an ad-hoc parcel re-queues with attempts
        po.requestSend()
        println("halves=" + waitFor(20000) { fm.sent.size >= 4 } + " " + fm.sent.drop(2).map { it.messageId + " " + it.data["t14"] })
        fm.sent.drop(2).forEach { svc.onMessageSent(it.messageId!!) }
        println("halvesAcked=" + waitFor { po.messageStore.all().isEmpty() })
        po.sendMessage(co.brimevio.plus.messages.upstream.TopicStatusMessage("news", 0), ParcelStatus.IMMEDIATE)
        println("sent3=" + waitFor(20000) { fm.sent.size >= 5 } + " " + fm.sent.drop(4).map { it.messageId + " " + it.data.keys })
        val id3 = fm.sent.last().messageId!!
        svc.onSendError(id3, SendException(SendException.ERROR_UNKNOWN))
        println("requeued=" + waitFor { po.inParcel(id3).isEmpty() } + " " + po.messageStore.all().map { "${it.state} ${it.sendAttempts}" })
        val tm = core.getLogger()
        println("sub=" + tm.subscribe("news", true).blockingAwait(5, java.util.concurrent.TimeUnit.SECONDS) + " topics=" + fm.topics + " stored=" + tm.topics)
        svc.onMessageReceived(RemoteMessage.Builder("x").setData(mapOf("courier" to "brimevio", "t999" to "{}", "t72" to "{bad")).build())
        Thread.sleep(500)
    }
}
