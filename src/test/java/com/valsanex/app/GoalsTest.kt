/*
 * Tests the SDK's analytics goals end to end inside the app. Goal definitions are fed to the SDK's
 * FCM service as downstream messages, the app is launched and driven through its login screen, and
 * the goal-reached reports are read back from the messages the SDK sends. deliver blocks until the
 * goal tracker holds exactly the expected goal names, so a test can rely on its definitions being
 * in force before it acts. Reports are produced on the SDK's own threads, so every check polls
 * through idleUntil. settle is used where a test must show that a goal was not reached.
 */
package com.valsanex.app

import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import app.analytics.goal.GoalFunnels
import app.analytics.goal.GoalTracker
import app.config.ComponentLocator
import app.register.LoginFragment
import app.register.RegisterFragment
import app.sdk.core.analytics.goal.GoalManager
import co.brimevio.plus.messaging.fcm.FcmService
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * Analytics goals (job 19) from the app's start: goals arrive as FCM messages (t40 new, t41 remove),
 * the app is used, and the GoalReachedMessages (t42) are read back from the parcels the FCM stand-in got.
 */
@RunWith(RobolectricTestRunner::class)
class GoalsTest {
    /**
     * The fragment_info that places a goal on the login screen; every goal in these tests refers
     * to that screen or to MainActivity.
     */
    private val login = """{"actual_name":"LoginFragment","fragment_id":"frag_holder"}"""
    private lateinit var tracker: GoalTracker
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Valid only after launch(); before it, the lateinit controller throws.
     */
    private val activity get() = controller.get()

    @Before
    fun start() {
        // The funnels are process-wide: each test is a new start of the app's process.
        GoalFunnels.activityFunnel = emptyList()
        GoalFunnels.fragmentFunnels.clear()
        GoalFunnels.containerFunnels.clear()
        startSdk()
        // startSdk must come first, because the !! fails while no GoalManager is registered.
        tracker = ComponentLocator.getComponent(GoalManager::class.java)!!.goalTracker
        // Emptied so that reached() sees only the parcels caused by this test's actions.
        FirebaseMessaging.getInstance().sent.clear()
    }

    @Test
    fun activityGoalReachedWhenMainActivityStarts() {
        deliver(40, """{"goals":[{"name":"main","activity":"MainActivity"}]}""", "main")
        launch()
        // single() also proves the goal was reported exactly once.
        val main = awaitReached("main").single()
        assertEquals("activity_reach", main.getString("type"))
        assertEquals(listOf("MainActivity"), main.list("activity_funnel"))
        assertEquals(emptyList<String>(), main.list("fragment_funnel"))
        assertTrue(main.getString("session_id").isNotBlank())
    }

    @Test
    fun fragmentGoalReachedThroughFunnel() {
        deliver(40, """{"fragment_goals":[{"name":"login","activity":"MainActivity","fragment_info":$login,
            "fragment_funnel":["SplashFragment","LoginFragment"]}]}""", "login")
        launch()
        val reached = awaitReached("login").single()
        assertEquals("fragment_reach", reached.getString("type"))
        // The reported funnel is the fragment history up to the goal: splash first, then login.
        assertEquals(listOf("SplashFragment", "LoginFragment"), reached.list("fragment_funnel"))
        assertEquals(listOf("MainActivity"), reached.list("activity_funnel"))
    }

    @Test
    fun buttonGoalReachedOnClickWithViewGoalValue() {
        deliver(40, """{"view_goals":[${submitGoal("submit", """[{"value":"09120000000"}]""")}]}""", "submit")
        launch()
        click("09120000000")
        val submit = awaitReached("submit").single()
        assertEquals("button_click", submit.getString("type"))
        // view_goal_values maps each view goal's view_id to the text the view held at the click.
        assertEquals("09120000000", submit.getJSONObject("view_goal_values").getString("login_mobile"))
        val viewGoal = submit.getJSONArray("view_goals").getJSONObject(0)
        assertEquals("login_mobile", viewGoal.getString("view_id"))
        assertEquals("LoginFragment", viewGoal.getJSONObject("fragment_info").getString("actual_name"))
        assertEquals(emptyList<String>(), submit.list("fragment_funnel"))
    }

    /**
     * A funnel matches when the screens last shown end with it; no funnel matches each new arrival,
     * and a screen resumed without another shown in between is no new arrival.
     */
    @Test
    fun funnelsMatchTheLastScreensShown() {
        fun loginGoal(name: String, funnel: String) = """{"name":"$name","activity":"MainActivity",
            "fragment_info":$login,"fragment_funnel":$funnel}"""
        // main-after-crash and after-register each need a screen that is never shown at launch
        // (ShowCrashActivity, RegisterFragment). So only the other three are reached first.
        deliver(40, """{"goals":[{"name":"main-any","activity":"MainActivity"},{"name":"main-after-crash",
            "activity":"MainActivity","activity_funnel":["ShowCrashActivity","MainActivity"]}],
            "fragment_goals":[${loginGoal("after-splash", """["SplashFragment","LoginFragment"]""")},
            ${loginGoal("after-register", """["RegisterFragment","LoginFragment"]""")},
            ${loginGoal("any-way", "[]")}]}""", "main-any", "main-after-crash", "after-splash", "after-register", "any-way")
        launch()
        awaitReached("after-splash", "any-way", "main-any")
        settle()
        // After settle, the sorted list shows that no other report arrived, in particular none for
        // main-after-crash or after-register.
        assertEquals(listOf("after-splash", "any-way", "main-any"), reachedNames().sorted())

        // Pausing and resuming shows no new screen, so any-way must not fire again; the count
        // checked below is 2, not 3.
        controller.pause().resume()
        activity.findViewById<View>(R.id.login_registerBtn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shownFragment() is RegisterFragment)
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shownFragment() is LoginFragment)
        // Back on login, the history is splash, login, register, login. Its last two entries match
        // after-register, while after-splash no longer matches and stays at one report.
        val again = awaitReached("after-register").single()
        assertEquals(listOf("SplashFragment", "LoginFragment", "RegisterFragment", "LoginFragment"),
                again.list("fragment_funnel"))
        assertTrue(idleUntil { reachedNames().count { it == "any-way" } == 2 })
        settle()
        assertEquals(listOf("after-register", "after-splash", "any-way", "any-way", "main-any"), reachedNames().sorted())
        // Pause, resume and the screen changes all stay within one session.
        assertEquals(1, reached().map { it.getString("session_id") }.toSet().size)
    }

    /**
     * A goal is reached only while each of its view goals holds one of its target values (any
     * value when none are given), read from a view of the named type when the goal is checked.
     */
    @Test
    fun viewGoalsGateTheirGoal() {
        // A view goal of type switch placed on an EditText. No switch value can be read there, so
        // the goal named switch is never reached.
        val switchGoal = """[{"view_type":"switch","view_id":"login_mobile","activity":"MainActivity","fragment_info":$login}]"""
        fun loginGoal(name: String, targets: String) = """{"name":"$name","activity":"MainActivity",
            "fragment_info":$login,"view_goals":[${mobileViewGoal(targets)}]}"""
        deliver(40, """{"view_goals":[${submitGoal("number", """[{"value":"09120000000"}]""")},
            ${submitGoal("any", "[]")},
            {"name":"switch","activity":"MainActivity","button_id":"login_submitBtn","fragment_info":$login,"view_goals":$switchGoal}],
            "fragment_goals":[${loginGoal("login-seen", "[]")}, ${loginGoal("login-filled", """[{"value":"09120000000"}]""")}]}""",
                "number", "any", "switch", "login-seen", "login-filled")
        launch()
        // 0912 matches neither target number, so the click reaches only any. login-seen was
        // already reached when the login screen appeared.
        click("0912")
        val (any, seen) = awaitReached("any", "login-seen")
        assertEquals("0912", any.getJSONObject("view_goal_values").getString("login_mobile"))
        // The empty string shows that the value is read when the goal is checked, and the field
        // was still empty when the login screen arrived.
        assertEquals("", seen.getJSONObject("view_goal_values").getString("login_mobile"))
        settle()
        assertEquals(listOf("any", "login-seen"), reachedNames().sorted())

        click("09120000000")
        val number = awaitReached("number").single()
        assertEquals("09120000000", number.getJSONObject("view_goal_values").getString("login_mobile"))
        assertTrue(idleUntil { reachedNames().count { it == "any" } == 2 })
        settle()
        // login-filled stays unreached, because the login screen was not arrived at again after
        // the field was filled.
        assertEquals(listOf("any", "any", "login-seen", "number"), reachedNames().sorted())
    }

    /** A goal sent again under its name replaces the old one; removed goals are no longer checked. */
    @Test
    fun goalsReplacedAndRemovedBeforeTheAppStarts() {
        deliver(40, """{"goals":[{"name":"main","activity":"MainActivity","activity_funnel":["ShowCrashActivity","MainActivity"]},
            {"name":"gone","activity":"MainActivity"}],
            "fragment_goals":[{"name":"login","activity":"MainActivity","fragment_info":$login}]}""", "main", "gone", "login")
        // The names are the same but main is a new object, which deliver detects by identity. This
        // main has no funnel, so it is reached at launch, unlike the first definition.
        deliver(40, """{"goals":[{"name":"main","activity":"MainActivity"}]}""", "main", "gone", "login")
        // Removing the unknown name never-defined changes nothing; afterwards only main and login
        // remain.
        deliver(41, """{"goal_names":["gone","never-defined"]}""", "main", "login")
        launch()
        val main = awaitReached("main", "login").single { it.getString("name") == "main" }
        assertEquals(listOf("MainActivity"), main.list("activity_funnel"))
        settle()
        assertEquals(listOf("login", "main"), reachedNames().sorted())
    }

    @Test
    fun goalOnScreenReplacedThenRemoved() {
        deliver(40, """{"view_goals":[${submitGoal("submit", "[]")}]}""", "submit")
        launch()
        click("0912")
        awaitReached("submit")

        // Replaced while the login screen is shown. The next click is judged by the new target, so
        // 0912 no longer reaches it.
        deliver(40, """{"view_goals":[${submitGoal("submit", """[{"value":"09120000000"}]""")}]}""", "submit")
        click("0912")
        settle()
        assertEquals(1, reached().size)
        click("09120000000")
        assertTrue(idleUntil { reached().size == 2 })
        assertEquals("09120000000", reached()[1].getJSONObject("view_goal_values").getString("login_mobile"))

        // With no names given, deliver waits until the tracker holds no goals at all.
        deliver(41, """{"goal_names":["submit"]}""")
        click("09120000000")
        settle()
        assertEquals(2, reached().size)
    }

    /**
     * A text view goal on the mobile field; an empty targets array accepts any value.
     */
    private fun mobileViewGoal(targets: String) =
            """{"view_type":"text","view_id":"login_mobile","activity":"MainActivity","target_values":$targets,"fragment_info":$login}"""

    /**
     * A button goal on the submit button, gated by the mobile field's view goal.
     */
    private fun submitGoal(name: String, targets: String) = """{"name":"$name","activity":"MainActivity",
        "button_id":"login_submitBtn","fragment_info":$login,"view_goals":[${mobileViewGoal(targets)}]}"""

    /** Delivers a downstream message as FCM does and waits until the SDK holds the goals [names]. */
    private fun deliver(type: Int, json: String, vararg names: String) {
        // A snapshot of the current goal objects, compared by identity below.
        val before = tracker.reachGoals.keys.toList()
        // The service is created through Robolectric and handed the message directly. The message
        // type goes in the data key "t" followed by its number.
        Robolectric.setupService(FcmService::class.java).onMessageReceived(RemoteMessage.Builder("app")
                .setData(mapOf("courier" to "brimevio", "t$type" to json)).build())
        assertTrue("goals $type", idleUntil {
            // GoalData are equal by name: a goal replaced is a new object
            val now = tracker.reachGoals.keys.toList()
            // Done when the names equal [names] and the goal set has changed: either its size
            // differs or it holds an object not present before. Example: main, gone and login,
            // with main sent again, keeps size 3, but the new main is not === the old one. A
            // delivery that changes nothing never satisfies this, and the assertion fails after 20
            // s.
            now.map { it.name }.toSet() == names.toSet() && (now.size != before.size || now.any { n -> before.none { it === n } })
        })
    }

    /** Starts the app as the launcher does and runs the splash up to the login screen. */
    private fun launch() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Ten seconds of looper clock take the splash to the login screen, as startMain does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(shownFragment() is LoginFragment)
    }

    private fun shownFragment(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.frag_holder)

    private fun click(mobile: String) {
        activity.findViewById<EditText>(R.id.login_mobile).setText(mobile)
        activity.findViewById<View>(R.id.login_submitBtn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The GoalReachedMessages (t42) of the parcels sent so far, in order. */
    private fun reached(): List<JSONObject> = FirebaseMessaging.getInstance().sent.toList()
            .mapNotNull { it.data["t42"] }
            .flatMap { JSONArray(it).let { a -> (0 until a.length()).map(a::getJSONObject) } }

    private fun reachedNames() = reached().map { it.getString("name") }

    private fun awaitReached(vararg names: String): List<JSONObject> {
        val done = idleUntil { reachedNames().containsAll(names.toList()) }
        assertTrue("reached ${names.toList()}: ${reachedNames()}", done)
        // Reports come back ordered by the position of their name in [names], so callers can
        // destructure them. A name reported twice appears twice.
        return reached().filter { it.getString("name") in names }.sortedBy { names.indexOf(it.getString("name")) }
    }

    private fun JSONObject.list(key: String) = getJSONArray(key).let { a -> (0 until a.length()).map(a::getString) }

    /** Runs the main looper and lets the SDK's threads work until [done], for at most 20 s. */
    private fun idleUntil(done: () -> Boolean): Boolean {
        // The 20 s are wall time. Each pass advances the looper 100 ms and sleeps 20 ms of real
        // time so the SDK's threads can run, with one last check after the deadline.
        val end = System.nanoTime() + 20_000_000_000
        while (System.nanoTime() < end) {
            if (done()) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        return done()
    }

    /** Gives goals that must not be reached the time a reached one takes to leave (SOON: within 3 s). */
    private fun settle() {
        // 40 passes of 100 ms looper clock and 100 ms real sleep give 4 s on each clock, more than
        // the 3 s.
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100) }
    }
}
