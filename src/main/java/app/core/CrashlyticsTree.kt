package app.core

import android.annotation.SuppressLint
import android.util.Log
import d.e.c.h.d.j.g0
import d.e.c.h.d.j.h
import d.e.c.h.d.j.i_2
import d.e.c.h.d.j.l_2
import d.e.c.h.d.j.m_2
import d.e.c.h.d.j.t
import java.util.Date

class CrashlyticsTree : r.a.a.b() {
    /**
     * Only WARN and above reach this tree; VERBOSE, DEBUG and INFO are filtered out.
     */
    override fun e(tag: String?, priority: Int): Boolean = when(priority) {
        Log.VERBOSE, Log.DEBUG, Log.INFO -> {
            false
        }
        else -> {
            true
        }
    }

    @SuppressLint("LogNotTimber")
    override fun f(priority: Int, tag: String?, message: String, t: Throwable?) {
        if (priority == Log.VERBOSE || priority == Log.DEBUG || priority == Log.INFO) {
            return
        }

        // Only ERROR with a throwable is reported. The message goes in as a log line first, with
        // time elapsed since crashlyticsCore.d_5, so it appears alongside the exception.
        if (priority == Log.ERROR && t != null) {
            // record the message, then the exception, in the crash report
            val crashlyticsCore: g0 = d.e.c.h.c_2.a().a
            val elapsed = System.currentTimeMillis() - crashlyticsCore.d_5
            val logController: t = crashlyticsCore.g_3
            logController.f_3.b(l_2(logController, elapsed, message))
            val exceptionController: t = d.e.c.h.c_2.a().a.g_3
            val thread = Thread.currentThread()
            val date = Date()
            val worker: h = exceptionController.f_3
            val task = m_2(exceptionController, date, t, thread)
            worker.b(i_2(worker, task))
        }

        // Long messages are printed in 1000-char slices. For example, length 4500 gives chunkCount
        // 4, loop 0..4, five lines, and the last one holds 500 chars.
        if (message.length < 4000) {
            if (priority == Log.ASSERT)
                Log.wtf(tag, message)
            else
                Log.println(priority, tag, message)
        } else {
            val chunkCount: Int = message.length / 1000     // integer division
            for (i in 0..chunkCount) {
                val max = 1000 * (i + 1)
                if (max >= message.length) {
                    Log.println(priority, tag, message.substring(1000 * i))
                } else {
                    Log.println(priority, tag, message.substring(1000 * i, max))
                }
            }
        }
    }
}
