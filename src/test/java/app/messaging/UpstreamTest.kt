package app.messaging

import app.topic.PushManager
import com.google.firebase.messaging.FirebaseMessaging
import com.valsanex.app.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpstreamTest {
    @Test
    fun explore() {
        val t0 = System.nanoTime()
        val a = startMain().get()
        waitFor { PushManager.isRegistered() }
        val fcm = FirebaseMessaging.getInstance()
        println("T registered ${(System.nanoTime()-t0)/1e6}")
        val end = System.nanoTime() + 15_000_000_000
        var n = 0
        while (System.nanoTime() < end) { idle(); if (fcm.sent.size != n) { n = fcm.sent.size; println("T sent $n at ${(System.nanoTime()-t0)/1e6}: ${fcm.sent.last()}") }; Thread.sleep(50) }
        val core = PushManager.getCore("x")!!
        println("STORE " + core.getPostOffice().messageStore.all().map { "${it.message.type} ${it.state}" })
        a.bridge.setUserDataOnBrimevio("u@example.org", "09120000041", "741")
        a.bridge.sendBrimevioEvent("bought")
        idle()
        println("STORE " + core.getPostOffice().messageStore.all().map { "${it.message.type} ${it.state} ${it.sendPriority}" })
        val end2 = System.nanoTime() + 10_000_000_000
        while (System.nanoTime() < end2) { idle(); if (fcm.sent.size != n) { n = fcm.sent.size; println("T sent $n at ${(System.nanoTime()-t0)/1e6}: ${fcm.sent.last()}") }; Thread.sleep(50) }
        idle(5)
        val end3 = System.nanoTime() + 5_000_000_000
        while (System.nanoTime() < end3) { idle(); if (fcm.sent.size != n) { n = fcm.sent.size; println("T sent $n at ${(System.nanoTime()-t0)/1e6}: ${fcm.sent.last()}") }; Thread.sleep(50) }
        println("STORE " + core.getPostOffice().messageStore.all().map { "${it.message.type} ${it.state} ${it.sendPriority}" })
    }
}
