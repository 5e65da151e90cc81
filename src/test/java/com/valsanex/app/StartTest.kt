/*
 * Checks the app's cold start under Robolectric: with the back end and the SDK up, MainActivity
 * first shows the splash and, ten seconds of looper clock later, the login screen. It prints the
 * screen's texts before and after the splash, along with the SDK's state, and checks that the SDK
 * was initialised and a CrashlyticsTree was planted.
 */
package com.valsanex.app

import android.os.Looper
import app.register.LoginFragment
import app.register.SplashFragment
import backend.Backend
import app.core.CrashlyticsTree
import app.topic.PushManager
import timber.log.Timber
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The README's start example: the app from its manifest, MainActivity created and resumed, splash, then login. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startShowsSplashThenLogin() {
        Backend.start()
        startSdk()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Read anew on each call, since the fragment in the holder changes.
        val holder = { activity.supportFragmentManager.findFragmentById(R.id.frag_holder) }
        assertTrue(holder() is SplashFragment)
        println("== screen at start (splash) ==\n" + screenTexts(activity))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        println("== screen after the splash ==\n" + screenTexts(activity))
        println("SDK initialized: ${PushManager.isInitialized()}, registered: ${PushManager.isRegistered()}")
        assertTrue(holder() is LoginFragment)
        assertTrue(PushManager.isInitialized())
        assertTrue(Timber.forest().any { it is CrashlyticsTree })
    }
}
