/*
 * Application class that starts logging and push setup. onCreate plants a CrashlyticsTree into
 * Timber, so every Timber call in the app, including the errors from BrimevioRegistrationListener,
 * goes to it. It also registers BrimevioInitListener with PushManager, and does both before the
 * base onCreate. The shared typeface is lateinit: MainActivity.onCreate assigns it, and reading it
 * earlier throws.
 */
package com.valsanex.app

import android.graphics.Typeface
import app.core.CrashlyticsTree
import app.topic.PushManager
import androidx.multidex.MultiDexApplication
import timber.log.Timber

class App : MultiDexApplication() {
    companion object {
        lateinit var typeface: Typeface
    }

    override fun onCreate() {
        //Initialize Plant
        plantLogger()

        // log once Brimevio has finished initializing
        PushManager.setInitListener(BrimevioInitListener)

        super.onCreate()
    }

    fun plantLogger() {
        // initialize log manager
        val fabric = CrashlyticsTree()
        Timber.plant(fabric)
    }
}
