package com.valsanex.app

import android.graphics.Typeface
import app.core.CrashlyticsTree
import app.topic.d_2
import j.q.f
import r.a.a

class App : f() {
    companion object {
        lateinit var typeface: Typeface
    }

    override fun onCreate() {
        //Initialize Plant
        plantLogger()

        // log once Brimevio has finished initializing
        d_2.h(BrimevioInitListener)

        super.onCreate()
    }

    fun plantLogger() {
        // initialize log manager
        val fabric = CrashlyticsTree()
        a.a(fabric)
    }
}
