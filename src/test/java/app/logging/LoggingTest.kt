/*
 * Checks the logging path under Robolectric, reading logcat through ShadowLog. Entries logged
 * after startDatalytics reach logcat, Timber errors that carry a throwable reach the Crashlytics
 * instance, and the installed uncaught-exception handler logs some crashes while passing others to
 * the handler set before it. The last two tests build Logger instances directly: one checks level
 * filtering along a parent chain, the other checks windowed aggregation driven by a TestScheduler
 * instead of real time. After each test, end restores the JVM's default handler and calls
 * endProcess, so one test's handler and started state do not carry into the next.
 */
package app.logging

import android.util.Log
import androidx.work.Data
import app.datalytics.Logs
import app.datalytics.endProcess
import app.datalytics.startDatalytics
import co.brimevio.plus.internal.task.StoredTaskInfo
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.valsanex.app.waitFor
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import timber.log.Timber
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** Job 23 from the app's start (SDK logging to logcat, crash reports, the SDK's exception handler) and the Logger's rules. */
@RunWith(RobolectricTestRunner::class)
class LoggingTest {
    /**
     * Captured when the test instance is built, before any test replaces it, so end() can put back
     * the handler the JVM had.
     */
    private val jvmHandler = Thread.getDefaultUncaughtExceptionHandler()

    @After
    fun end() {
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler)
        endProcess()
    }

    @Test
    fun anAggregatedBurstReachesLogcatAsOneLine() {
        startDatalytics()
        // All five entries share the key "burst" and arrive inside one 200 ms window, so the merge
        // lambda gets all five and writes the single message "5 ticks".
        repeat(5) {
            Logger.log(Logger.newWarnEntry().addTags("Burst").setMessage("tick $it")
                    .aggregateOver("burst", 200, TimeUnit.MILLISECONDS) { all -> all.setMessage("${all.entries.size} ticks") })
        }
        // The filter on "tick" skips other lines under the same tag, and the merged message "5
        // ticks" still passes it.
        fun lines() = ShadowLog.getLogsForTag("Brimevio").filter { "tick" in it.msg }
        // The line only appears once the aggregation window has closed, so the test polls for it
        // rather than reading logcat at once.
        waitFor { lines().isNotEmpty() }
        // A single WARN line is expected, with the tag appended in brackets after the merged
        // message.
        assertEquals(listOf(Log.WARN to "5 ticks [Burst]"), lines().map { it.type to it.msg })
    }

    @Test
    fun errorsWithAThrowableReachTheCrashReports() {
        // The app's Application plants CrashlyticsTree at its start.
        val crashlytics = FirebaseCrashlytics.getInstance().apply { logs.clear(); exceptions.clear() }
        val upload = IOException("upload")
        val state = IllegalStateException("state")
        Timber.e(upload, "upload failed")
        Timber.log(Log.ERROR, state, "state lost")
        // A warning with a throwable and an error without one are both expected to stay out of the
        // crash reports, since the expected lists hold only the first two.
        Timber.w(IOException("slow"), "only a warning")
        Timber.e("no throwable")
        // distinct() lets the check hold whether each exception is recorded once or several times;
        // only the order of first appearance matters.
        assertEquals(listOf(upload, state), crashlytics.exceptions.distinct())
        // Only each log's first line is compared, so anything Crashlytics records after it does
        // not affect the check.
        assertEquals(listOf("upload failed", "state lost"), crashlytics.logs.map { it.lines().first() }.distinct())
    }

    @Test
    fun sdkExceptionsAreLoggedAndOthersGoToThePreviousHandler() {
        val passedOn = CopyOnWriteArrayList<Throwable>()
        // This handler is set before startDatalytics, so it becomes the previous handler that the
        // SDK's handler hands unrelated crashes to.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn += e }
        startDatalytics()
        // Each crash runs on a thread named "crasher" so the logged lines can be picked out by
        // name; join waits up to 10 s for the handler to finish.
        fun crash(block: () -> Unit) = Thread(block, "crasher").run { start(); join(10_000) }
        val badTask = Data.Builder().putString(StoredTaskInfo.CLASS, "x").putString(StoredTaskInfo.POLICY, "SOMETIMES").build()
        // The first two crashes carry an exception thrown by StoredTaskInfo.fromData, once
        // directly and once as the cause of a RuntimeException; both are expected to be logged,
        // not passed on.
        crash { StoredTaskInfo.fromData(badTask) }
        crash { throw RuntimeException("wrapped", runCatching { StoredTaskInfo.fromData(badTask) }.exceptionOrNull()) }
        val own = IllegalStateException("the app's own")
        crash { throw own }
        // Only the app's own exception reaches the previous handler.
        assertEquals(listOf(own), passedOn)
        // Exactly two WTF lines naming the crashing thread: one for the direct exception and one
        // for the wrapped one.
        assertEquals(2, Logs.lines.count { it.startsWith("WTF") && "Thread=crasher" in it })
    }

    @Test
    fun entriesBelowALoggersLevelStopThereAndTheRestGoOnToItsParent() {
        val seen = mutableListOf<String>()
        // The parent filters at WARN and the child at DEBUG. trace stops at the child. debug is
        // handled by the child but goes no further, because it is below the parent's level. warn
        // and error reach both, child first.
        val parent = Logger(levelFilter = LogLevel.WARN).apply { addHandler { seen += "parent ${it.message}" } }
        val child = Logger(parent, LogLevel.DEBUG).apply { addHandler { seen += "child ${it.message}" } }
        child.trace("T", "trace")
        child.debug("T", "debug")
        child.warn("T", "warn")
        child.errorWithTags("T", "U", "error")
        assertEquals(listOf("child debug", "child warn", "parent warn", "child error", "parent error"), seen)
    }

    @Test
    fun anAggregationWindowRestartsWithEachEntryAndALoneEntryIsPublishedAsIs() {
        // A TestScheduler makes the aggregation clock move only through advanceTimeBy, so window
        // ends are exact.
        val clock = TestScheduler()
        val seen = mutableListOf<Logger.LogEntry>()
        val logger = Logger().apply { aggregationScheduler = clock; addHandler { seen += it } }
        fun log(message: String, key: String, level: LogLevel = LogLevel.INFO) = logger.log(logger.LogEntry(message, level = level)
                .aggregateOver(key, 500, TimeUnit.MILLISECONDS) { it.setMessage("${it.entries.size} x $message") })
        // Three "a" entries arrive at 0, 200 and 400 ms. Each one restarts the 500 ms window, so
        // the window closes at 900 ms, not 500 ms.
        log("a", "a")
        clock.advanceTimeBy(200, TimeUnit.MILLISECONDS)
        log("a", "a")
        clock.advanceTimeBy(200, TimeUnit.MILLISECONDS)
        log("a", "a")
        // "b" opens its own window at 400 ms, which also closes at 900 ms.
        log("b", "b")
        // This DEBUG entry never shows up in seen, even after its window, because it is below the
        // level of a default Logger.
        log("below the level", "c", LogLevel.DEBUG)
        // At 899 ms neither window has closed, so nothing has been published.
        clock.advanceTimeBy(499, TimeUnit.MILLISECONDS)
        assertEquals(emptyList<String>(), seen.map { it.message })
        // At 900 ms both windows close. "b" was alone, so it is published as itself: not an
        // AggregatedEntry, and not rewritten by its merge lambda.
        clock.advanceTimeBy(1, TimeUnit.MILLISECONDS)
        assertEquals(listOf("3 x a", "b"), seen.map { it.message })
        assertEquals(listOf(3, null), seen.map { (it as? Logger.AggregatedEntry)?.entries?.size })
        // Ten more seconds publish nothing, so each closed window publishes once.
        clock.advanceTimeBy(10, TimeUnit.SECONDS)
        assertEquals(2, seen.size)
    }
}
