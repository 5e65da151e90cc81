/*
 * Shared helpers for the notification tests, plus two end-to-end tests of posting and of user
 * interaction. startNotifications boots the SDK and fetches its notification component. deliver
 * wraps a JSON payload in an FCM RemoteMessage and hands it to the FCM service, and awaitPosted
 * polls the shadow NotificationManager until a notification with the given title appears.
 * ImageServer serves one PNG over a local HTTP server, and the tests watch listener callbacks
 * through Recorder. They simulate taps by running NotificationActionService with a PendingIntent's
 * saved intent, and read upstream interaction messages from the post office's store.
 */
package app.notification

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import app.config.ComponentLocator
import app.di.BrimevioComponent
import co.brimevio.plus.messaging.fcm.FcmService
import co.brimevio.plus.notification.NotificationActionService
import co.brimevio.plus.notification.messages.upstream.NotificationInteractionMessage
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import com.valsanex.app.startSdk
import com.valsanex.app.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

/** The SDK started as Android would (the manifest's init provider); its notification component. */
internal fun startNotifications(): NotificationComponent {
    // The component is fetched only after startSdk has run; !! fails the test if the locator
    // returns none.
    startSdk()
    return ComponentLocator.getComponent(NotificationComponent::class.java)!!
}

/** Delivers a downstream parcel holding notification messages (type 1) as FCM would. */
internal fun deliver(json: String) = Robolectric.setupService(FcmService::class.java).onMessageReceived(
    RemoteMessage.Builder("brimevio").setData(mapOf("courier" to "brimevio", "t1" to json)).build()
)

/**
 * Read from the Robolectric application on every access, so it always belongs to the current
 * test's application.
 */
internal val notificationManager: NotificationManager
    get() = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)

/** The posted notification titled [title], or null. */
internal fun posted(title: String): Notification? = shadowOf(notificationManager).allNotifications
    .firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == title }

/**
 * Polls with waitFor until a notification with that title exists, then returns it; lookup is by
 * title, so titles must be unique within a test.
 */
internal fun awaitPosted(title: String): Notification {
    waitFor { posted(title) != null }
    return posted(title)!!
}

/** An 8x8 PNG at /img.png on 127.0.0.1 (ephemeral port); any other path is 404. */
internal class ImageServer : AutoCloseable {
    /**
     * Encodes a blank 8x8 RGB image to PNG bytes once; every hit on the image path serves the same
     * bytes.
     */
    private val png = ByteArrayOutputStream()
        .also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
    /**
     * Port 0 lets the OS pick a free port, and backlog 0 uses the system default; the server
     * starts during construction, so url works immediately.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val found = ex.requestURI.path == "/img.png"
            // A length of -1 tells HttpServer that the 404 has no body.
            ex.sendResponseHeaders(if (found) 200 else 404, if (found) png.size.toLong() else -1)
            // Closing the body stream ends the exchange in both cases.
            ex.responseBody.use { if (found) it.write(png) }
        }
        start()
    }

    /**
     * The port is read from the bound address, so these URLs only work while the server is
     * running.
     */
    fun url(path: String) = "http://127.0.0.1:${server.address.port}/$path"
    /**
     * stop(0) shuts down without waiting for open exchanges to finish.
     */
    override fun close() = server.stop(0)
}

/** Jobs 17 and 18: a downstream message posted; click and dismissal through NotificationActionService. */
@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    /**
     * Records listener callbacks as strings. The list is a CopyOnWriteArrayList so that callbacks
     * from other threads and reads from the test thread can overlap.
     */
    private class Recorder : NotificationListener {
        val events = CopyOnWriteArrayList<String>()
        override fun onNotificationReceived(notification: NotificationInfo) { events += "received ${notification.messageId}" }
        override fun onNotificationAction(action: NotificationAction, notification: NotificationInfo) {
            events += "action ${action.id} ${notification.messageId}"
        }
        override fun onNotificationDismissed(notification: NotificationInfo) { events += "dismissed ${notification.messageId}" }
    }

    /**
     * Collects the upstream NotificationInteractionMessage entries for one message id from the
     * post office store, as status or status:buttonId strings. They are returned as a set, so
     * repeated statuses collapse.
     */
    private fun interactions(messageId: String) = ComponentLocator.getComponent(BrimevioComponent::class.java)!!
        .core.getPostOffice().messageStore.all().map { it.message }
        .filterIsInstance<NotificationInteractionMessage>().filter { it.originalMessageId == messageId }
        .map { it.status + (it.buttonId?.let { b -> ":$b" } ?: "") }.toSet()

    @Test
    fun downstreamMessagesArePosted() = ImageServer().use { images ->
        val component = startNotifications()
        // The listener is set before delivering, so the received callbacks are caught.
        val listener = Recorder().also { component.notificationSettings.notificationListener = it }
        // A JSON array carries two messages in one parcel. The first has one button without an
        // action and one dismiss button; the second has an image from the local server.
        deliver("""[{"message_id":"n1","title":"Parcel","content":"Arrived","big_content":"At the shop until Friday",
            "buttons":[{"btn_id":"track","btn_content":"Track"},{"btn_content":"Later","btn_action":{"action_type":"dismiss"}}]},
            {"message_id":"n2","title":"Photo","content":"Your parcel","image":"${images.url("img.png")}"}]""")

        val text = awaitPosted("Parcel")
        assertEquals("Arrived", text.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // A big_content field switches the notification to BigTextStyle.
        assertEquals(Notification.BigTextStyle::class.java.name, text.extras.getString(Notification.EXTRA_TEMPLATE))
        assertEquals("At the shop until Friday", text.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        // Buttons become actions in their JSON order.
        assertEquals(listOf("Track", "Later"), text.actions.map { it.title.toString() })
        assertEquals("__brimevio_notif_channel_id", text.channelId)
        assertNotNull(text.contentIntent)
        assertNotNull(text.deleteIntent)

        val picture = awaitPosted("Photo")
        assertEquals(Notification.BigPictureStyle::class.java.name, picture.extras.getString(Notification.EXTRA_TEMPLATE))
        // The PNG downloaded from ImageServer becomes the big picture.
        assertNotNull(picture.extras.getParcelable(Notification.EXTRA_PICTURE, android.graphics.Bitmap::class.java))

        // Receipt callbacks can arrive after posting, so the test waits for both, then compares
        // them as a set because their order is not fixed.
        waitFor { listener.events.size == 2 }
        assertEquals(setOf("received n1", "received n2"), listener.events.toSet())
        // n1's publish time is tracked locally, and n2's publication also goes upstream as a
        // published interaction.
        assertNotNull(component.interactionTracker.getStats("n1")?.publishTime)
        assertEquals(setOf("published"), interactions("n2"))
    }

    @Test
    fun clickAndDismissalRunTheActionAndAreRecorded() {
        val component = startNotifications()
        val listener = Recorder().also { component.notificationSettings.notificationListener = it }
        val app = shadowOf(RuntimeEnvironment.getApplication())
        deliver("""{"message_id":"n3","title":"Sale","content":"Today only","buttons":[{"btn_id":"open",
            "btn_content":"Open","btn_action":{"action_type":"url","url":"https://parcel-shop.example/sale"}}]}""")
        val notification = awaitPosted("Sale")

        // Checks that the PendingIntent targets NotificationActionService, then runs that service
        // with the saved intent, as the system would on a tap.
        fun tap(pendingIntent: PendingIntent) {
            val intent = shadowOf(pendingIntent).savedIntent
            assertEquals(NotificationActionService::class.java.name, intent.component?.className)
            Robolectric.buildService(NotificationActionService::class.java, intent).create().startCommand(0, 1)
        }
        // Waits for the next started activity and pops it, so each call consumes one start.
        fun startedActivity(): Intent {
            waitFor { app.peekNextStartedActivity() != null }
            return app.nextStartedActivity
        }

        // Content click: the message's default action (app) opens the launcher activity.
        tap(notification.contentIntent)
        // The launcher intent of the app's own package gives the component the default action must
        // open.
        val launch = RuntimeEnvironment.getApplication().packageManager
            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().packageName)!!
        assertEquals(launch.component, startedActivity().component)
        // A content click records no button id.
        assertNull(component.interactionTracker.getStats("n3")!!.buttonId)
        // A content click leaves the notification posted.
        assertNotNull(posted("Sale"))

        // Button click: its url action opens the page and the notification is closed.
        tap(notification.actions[0].actionIntent)
        val view = startedActivity()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("https://parcel-shop.example/sale"), view.data)
        assertEquals("open", component.interactionTracker.getStats("n3")!!.buttonId)
        // A button click cancels the notification, unlike the content click above.
        assertNull(posted("Sale"))

        // The delete intent is what the system sends when the notification is swiped away;
        // dismissal is recorded asynchronously, hence the waits.
        tap(notification.deleteIntent)
        waitFor { component.interactionTracker.getStats("n3")?.dismissTime != null }
        waitFor { listener.events.size == 3 }
        // Listener events arrive in order: receipt, the button action with its id, then dismissal.
        assertEquals(listOf("received n3", "action open n3", "dismissed n3"), listener.events)
        assertNotNull(component.interactionTracker.getStats("n3")!!.clickTime)
        // The content click and the button click are both sent upstream as clicked, the button one
        // with its id appended.
        assertEquals(setOf("published", "clicked", "clicked:open", "dismissed"), interactions("n3"))
    }
}
