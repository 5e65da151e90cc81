/*
 * Checks three rules of the notification component. A message whose images fail is retried up to a
 * limit per element, then the element is skipped or falls back, and the error tracker records each
 * failure and bad field under the message id. The channel is picked from the LED colour, the sound
 * URL, an explicit channel id and the custom-sound setting. The action adapter maps each action
 * JSON to its type and turns anything it cannot read into a fallback action. Each test starts the
 * SDK with startNotifications, feeds messages through deliver and waits for the result with
 * awaitPosted.
 */
package app.notification

import app.notification.actions.Action
import co.brimevio.plus.notification.actions.AppAction
import co.brimevio.plus.notification.actions.CafeBazaarRateAction
import co.brimevio.plus.notification.actions.DialogAction
import co.brimevio.plus.notification.actions.DismissAction
import co.brimevio.plus.notification.actions.DownloadAndWebViewAction
import co.brimevio.plus.notification.actions.DownloadAppAction
import co.brimevio.plus.notification.actions.FallbackAction
import co.brimevio.plus.notification.actions.IntentAction
import co.brimevio.plus.notification.actions.UrlAction
import co.brimevio.plus.notification.actions.UserActivityAction
import co.brimevio.plus.notification.actions.WebViewAction
import co.brimevio.plus.notification.messages.downstream.NotificationButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules notifications rest on: failing build steps, channel choice, action JSON. */
@RunWith(RobolectricTestRunner::class)
class NotificationRulesTest {
    @Test
    fun failingStepsFallBackOrAreSkippedAndProblemsAreRecorded() = ImageServer().use { images ->
        val component = startNotifications()
        // Every element of this message is broken. Both image paths get a 404 from ImageServer,
        // the action type is unknown and the LED colour is not a number. The one button names an
        // unknown icon and has a url action without its url.
        deliver("""{"message_id":"e1","title":"Broken","image":"${images.url("gone.png")}",
            "small_icon_url":"${images.url("gone-icon.png")}","action":{"action_type":"teleport"},"led_color":"red",
            "buttons":[{"btn_content":"Go","btn_icon":"no_such_icon","btn_action":{"action_type":"url"}}]}""")
        // The notification is still posted despite every failure, so awaitPosted finds it by its
        // title.
        val notification = awaitPosted("Broken")

        // The image fails up to its limit (4) and is then skipped; the small icon URL fails up to
        // its limit (2) and then falls back to the empty icon.
        val stats = component.errorTracker.getStats("e1")!!
        // Only the two downloaded elements appear among the reasons; the parse problems go to
        // errors instead.
        assertEquals(mapOf(NotificationElement.IMAGE to 4, NotificationElement.SMALL_ICON to 2), stats.reasons.toMap())
        // No template extra means no big-picture style was applied, because the image was skipped.
        assertNull(notification.extras.getString(android.app.Notification.EXTRA_TEMPLATE))
        val app = RuntimeEnvironment.getApplication()
        // getIdentifier looks the fallback drawable up by name, so the expected resource id is not
        // hard-coded.
        assertEquals(app.resources.getIdentifier("brimevio_ic_empty", "drawable", app.packageName), notification.smallIcon.resId)
        // errors is keyed by problem, so each one appears once whatever its count, and the set
        // must be exactly these four.
        assertEquals(
            setOf(NotificationError.BAD_ACTION, NotificationError.BAD_BUTTON_ACTION,
                NotificationError.BUTTON_ICON_NOT_EXIST, NotificationError.LED_WRONG_FORMAT),
            stats.errors.keys
        )
        // The button is still attached despite its bad action and missing icon, so there is
        // exactly one action.
        assertEquals(1, notification.actions.size)
    }

    @Test
    fun channelFollowsLedAndSound() {
        val component = startNotifications()
        // The sound URL only has to be present in the message; the channel assertions do not
        // depend on fetching it.
        val sound = "http://127.0.0.1:9/sound.mp3"
        // Delivers a message titled by its id, with the extra JSON fields appended after the
        // title, and returns the channel id of the posted notification.
        fun channelIdOf(id: String, extra: String): String {
            deliver("""{"message_id":"$id","title":"$id"$extra}""")
            return awaitPosted(id).channelId
        }
        // Looks the channel up in the NotificationManager; !! fails the test if that id was never
        // created as a channel.
        fun channelOf(id: String, extra: String) =
            notificationManager.getNotificationChannel(channelIdOf(id, extra))!!

        channelOf("plain", "").let {
            // With neither LED nor sound, the message uses the base channel id, with lights off
            // and a sound set.
            assertEquals("__brimevio_notif_channel_id", it.id)
            assertFalse(it.shouldShowLights())
            assertTrue(it.sound != null)
        }
        // The decimal LED value is appended to the base id, so each colour gets its own channel,
        // and the same value becomes the channel's light colour.
        channelOf("led", ""","led_color":"-16711936"""").let {
            assertEquals("__brimevio_notif_channel_id-16711936", it.id)
            assertTrue(it.shouldShowLights())
            assertEquals(-16711936, it.lightColor)
        }
        // A sound of its own is played by the SDK, so the channel is silent.
        channelOf("sound", ""","sound_url":"$sound"""").let {
            assertEquals("__brimevio_notif_silent_channel_id", it.id)
            assertNull(it.sound)
        }
        // Sound and LED combine: the silent base id gets the colour suffix.
        channelOf("both", ""","sound_url":"$sound","led_color":"-65536"""").let {
            assertEquals("__brimevio_notif_silent_channel_id-65536", it.id)
            assertNull(it.sound)
            assertEquals(-65536, it.lightColor)
        }
        // An explicit channel_id wins over the LED and sound rules, even when an LED colour is
        // given.
        assertEquals("orders", channelIdOf("named", ""","channel_id":"orders","led_color":"-65536""""))

        // With custom sounds turned off the message's sound is ignored: the default channel.
        component.notificationSettings.customSoundEnabled = false
        assertEquals("__brimevio_notif_channel_id", channelIdOf("muted", ""","sound_url":"$sound""""))
    }

    @Test
    fun actionsParseByTypeAndUnknownOnesFallBack() {
        val adapter = startNotifications().actionAdapter
        val url = "https://parcel-shop.example/sale"
        // Each pair is an action JSON and the action it must parse to. Classes are compared
        // directly, while field values are compared through the JSON they serialise to.
        val cases = listOf<Pair<String, Action>>(
            """{"action_type":"app"}""" to AppAction(),
            """{"action_type":"url","url":"$url"}""" to UrlAction(url),
            """{"action_type":"intent","action":"android.intent.action.DIAL","uri":"tel:123",
                "categories":["android.intent.category.DEFAULT"],"package":"com.android.dialer"}""" to
                IntentAction("android.intent.action.DIAL", "tel:123", listOf("android.intent.category.DEFAULT"), "com.android.dialer"),
            """{"action_type":"webview","url":"$url"}""" to WebViewAction(url),
            """{"action_type":"dialog","title":"Sale","content":"Open?","buttons":[{"btn_content":"Open",
                "btn_action":{"action_type":"url","url":"$url"}}]}""" to
                DialogAction("Sale", "Open?", null, listOf(NotificationButton(text = "Open", action = UrlAction(url)))),
            """{"action_type":"dismiss"}""" to DismissAction(),
            """{"action_type":"download_app","dl_url":"$url.apk","package_name":"com.x"}""" to DownloadAppAction("$url.apk", "com.x"),
            """{"action_type":"download_webview","dl_url":"$url.apk","package_name":"com.x","url":"$url","title":"X"}""" to
                DownloadAndWebViewAction("$url.apk", "com.x", url, "X"),
            """{"action_type":"rate","package":"com.x"}""" to CafeBazaarRateAction("com.x"),
            """{"action_type":"user_activity","activity":".MainActivity","extras":{"tab":"orders"}}""" to
                UserActivityAction(".MainActivity", mapOf("tab" to "orders")),
            """{"action_type":"fallback"}""" to FallbackAction(),
            // An unknown type, a missing required field, no type, not an object.
            """{"action_type":"teleport","url":"$url"}""" to FallbackAction(),
            """{"action_type":"url"}""" to FallbackAction(),
            """{"url":"$url"}""" to FallbackAction(),
            """"url"""" to FallbackAction()
        )
        for ((json, expected) in cases) {
            // fromJson returns an action for every case here, even a JSON string that is not an
            // object; unreadable input gives a FallbackAction rather than null.
            val action = adapter.fromJson(json)!!
            // The JSON is passed as the assertion message, so a failure names its case.
            assertEquals(json, expected.javaClass, action.javaClass)
            // Written back (as notification intents carry it), it reads as the same action.
            assertEquals(json, adapter.toJsonValue(expected), adapter.toJsonValue(action))
            // A full trip through toJsonValue and fromJsonValue must give back the same JSON
            // value, so writing and reading agree for every type, fallback included.
            assertEquals(json, adapter.toJsonValue(action), adapter.toJsonValue(adapter.fromJsonValue(adapter.toJsonValue(action))))
        }
    }
}
