package app.core

import android.annotation.SuppressLint
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber

class CrashlyticsTree : Timber.Tree() {
    /**
     * Only WARN and above reach this tree; VERBOSE, DEBUG and INFO are filtered out.
     */
    override fun isLoggable(tag: String?, priority: Int): Boolean = when(priority) {
        Log.VERBOSE, Log.DEBUG, Log.INFO -> {
            false
        }
        else -> {
            true
        }
    }

    @SuppressLint("LogNotTimber")
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        if (priority == Log.VERBOSE || priority == Log.DEBUG || priority == Log.INFO) {
            return
        }

        // Only ERROR with a throwable is reported: the message goes in as a log line first, so
        // it appears alongside the exception in the crash report.
        if (priority == Log.ERROR && t != null) {
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.log(message)
            crashlytics.recordException(t)
        }

        // Long messages are printed in 1000-char slices. For example, length 4500 gives chunkCount
        // 4, loop 0..4, five lines, and the last one holds 500 chars.
        if (message.length < 4000) {
            if (priority == Log.ASSERT)
                Log.wtf(tag, message)
            else
                Log.println(priority, tag, message)
        } else {
            val chunkCount: Int = (message.length - 1) / 1000     // index of the last slice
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
