// Stand-in for Firebase Crashlytics: the crash-report service is not served here. Keeps the log
// lines and exceptions it gets, so a run or a test can read them back.
package com.google.firebase.crashlytics

import java.util.Collections

class FirebaseCrashlytics private constructor() {
    /** Log lines in the order received. */
    val logs: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** Recorded (non-fatal) exceptions in the order received. */
    val exceptions: MutableList<Throwable> = Collections.synchronizedList(mutableListOf())

    /**
     * Every line is kept with no cap, whereas Crashlytics keeps only the newest 64 KB of log with
     * a report.
     */
    fun log(message: String) {
        logs.add(message)
    }

    fun recordException(throwable: Throwable) {
        exceptions.add(throwable)
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
