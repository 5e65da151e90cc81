/*
 * Builds log entries, filters them by level, hands them to the registered handlers and then
 * forwards them to a parent logger. The convenience methods create a LogEntry tied to this logger
 * and pass it to log. An entry without an aggregation key is published at once, while a keyed one
 * goes to AggregationTask on the aggregation scheduler, which later calls publish. Publishing
 * checks the level again, runs the handlers in registration order and then calls log on the
 * parent, so each logger in a chain applies its own filter.
 */
package app.logging

import c.a.a.util.Duration
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.Calendar
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * parent receives every entry this logger publishes; levelFilter is a var, so a change affects
 * later log calls and also entries still waiting in aggregation when they reach publish.
 */
open class Logger(
        val parent: Logger? = null,
        var levelFilter: LogLevel = LogLevel.INFO
) {

    /** The SDK's global logger: `Logger.info(...)` etc. */
    companion object : Logger()

    /**
     * Only addHandler holds the lock; publish iterates this list without it, which a copy-on-write
     * list allows.
     */
    val handlers = CopyOnWriteArrayList<LogHandler>()

    @Synchronized fun addHandler(handler: LogHandler) = handlers.add(handler)

    /**
     * Keyed by aggregationKey: a subject exists while that key's quiet period is open and is
     * removed when it fires.
     */
    val debouncers = mutableMapOf<String, PublishSubject<Boolean>>()
    /**
     * Entries collected per key during the open period; AggregationTask reads the whole list when
     * the debounce fires and then drops it.
     */
    val pendingEntries = mutableMapOf<String, MutableList<LogEntry>>()
    /**
     * The same scheduler times the debounce in AggregationTask, so replacing it also changes when
     * aggregated entries appear. It has one thread, so the two maps above are only changed there.
     */
    var aggregationScheduler: Scheduler = Schedulers.single() // scheduler for aggregated messages.

    /**
     * Being an inner class, an entry can only be built through a Logger instance, as in
     * newInfoEntry or logger.AggregatedEntry; the builder methods below return the same entry so
     * calls can be chained.
     */
    open inner class LogEntry(
            open var message: String? = "",
            open val tags: MutableSet<String> = mutableSetOf(),
            val level: LogLevel,
            open var throwable: Throwable? = null,
            open var displayLevel: LogLevel? = null,
            open var logData: Map<String, Any?> = mapOf()
    ) {
        open var enabled: Boolean = false
        /** The entry's data (logData) as reporters read it. */
        val data: Map<String, Any?> get() = logData
        /**
         * Taken when the entry is constructed, not when it is published, so an AggregatedEntry
         * carries the time it was built while its members keep their own.
         */
        val timestamp = Calendar.getInstance().time
        /**
         * A non-null key makes log send the entry to AggregationTask instead of publishing it;
         * that task acts only when aggregationMillis is also set.
         */
        var aggregationKey: String? = null
        var aggregationMillis: Long? = null
        var aggregator: ((AggregatedEntry) -> Unit)? = null

        /**
         * Converts the window to milliseconds, e.g. amount 2 with TimeUnit.SECONDS gives 2000;
         * only the first entry's window sets the debounce for a key, so later entries with other
         * windows do not change it.
         */
        open fun aggregateOver(
                key: String,
                amount: Long,
                timeUnits: TimeUnit,
                aggregator: (AggregatedEntry) -> Unit) = apply {
            this.aggregationKey = key
            this.aggregationMillis = timeUnits.toMillis(amount)
            this.aggregator = aggregator
        }

        open fun aggregateOverDuration(
                key: String,
                time: Duration,
                aggregator: (AggregatedEntry) -> Unit) = apply {
            this.aggregationKey = key
            this.aggregationMillis = time.millis
            this.aggregator = aggregator
        }

        fun setMessage(value: String) = apply {
            message = value
        }

        fun setDisplayLevel(logLevel: LogLevel) = apply {
            displayLevel = logLevel
        }

        /**
         * When logData fails the MutableMap check it is first replaced by a mutable copy, so the
         * map the entry was built with is not written to and later puts go into the copy.
         */
        fun putData(key: String, o: Any?) = apply {
            if (logData !is MutableMap) {
                logData = logData.toMutableMap()
            }
            (logData as MutableMap)[key] = o
        }

        fun setThrowable(value: Throwable) = apply {
            throwable = value
        }

        /**
         * Adds into the tags set itself, so a set passed to the constructor changes too; repeated
         * tags collapse into one.
         */
        fun addTags(vararg values: String) = apply {
            tags.addAll(values)
        }

    }

    /**
     * entries holds every collected entry in arrival order; logData stays at its empty default, so
     * any data remains on the individual entries.
     */
    inner class AggregatedEntry(
            val entries: List<LogEntry>,
            message: String?,
            tags: MutableSet<String>,
            level: LogLevel,
            throwable: Throwable?,
            displayLevel: LogLevel?
    ) : LogEntry(
            message,
            tags,
            level,
            throwable,
            displayLevel) {

        // Override these to do nothing because you can't change
        // the aggregation behaviour of an aggregated entry.
        override fun aggregateOver(
                key: String,
                amount: Long,
                timeUnits: TimeUnit,
                aggregator: (AggregatedEntry) -> Unit): LogEntry = this
        /**
         * Returning the entry unchanged keeps aggregationKey null, so log publishes an
         * AggregatedEntry directly rather than queuing it for another round.
         */
        override fun aggregateOverDuration(
                key: String,
                time: Duration,
                aggregator: (AggregatedEntry) -> Unit): LogEntry = this
    }

    /**
     * Each factory fixes only the level; message, tags and data start empty and are filled in by
     * the caller or the methods below.
     */
    fun newDebugEntry() = LogEntry(level = LogLevel.DEBUG)
    fun newInfoEntry() = LogEntry(level = LogLevel.INFO)
    fun newWarnEntry() = LogEntry(level = LogLevel.WARN)
    fun newErrorEntry() = LogEntry(level = LogLevel.ERROR)

    ////////////////////////////////////////////////
    //                 Debugging                  //
    ////////////////////////////////////////////////
    fun debug(tag: String, message: String, vararg data: Pair<String, Any?>?) {
        // Null pairs are dropped and, for repeated keys, toMap keeps the last value: ("a" to 1,
        // null, "a" to 2) becomes {a=2}. The same rule holds in every method below.
        log(newDebugEntry().apply {
            addTags(tag)
            setMessage(message)
            logData = data.filterNotNull().toMap()
        })
    }

    fun debugWithTags(firstTag: String, secondTag: String, message: String, vararg data: Pair<String, Any?>?) {
        log(newDebugEntry().apply {
            addTags(firstTag, secondTag)
            setMessage(message)

            logData = data.filterNotNull().toMap()
        })
    }

    ////////////////////////////////////////////////
    //                 Information                //
    ////////////////////////////////////////////////
    fun info(tag: String, message: String, vararg data: Pair<String, Any?>?) {
        log(newInfoEntry().apply {
            addTags(tag)
            setMessage(message)
            logData = data.filterNotNull().toMap()
        })
    }

    fun infoWithTags(firstTag: String, secondTag: String, message: String, vararg data: Pair<String, Any?>?) {
        log(newInfoEntry().apply {
            addTags(firstTag, secondTag)
            setMessage(message)
            logData = data.filterNotNull().toMap()
        })
    }

    ////////////////////////////////////////////////
    //                  Warning                   //
    ////////////////////////////////////////////////
    fun warn(tag: String, message: String, vararg data: Pair<String, Any?>?) {
        log(newWarnEntry().apply {
            addTags(tag)
            setMessage(message)

            logData = data.filterNotNull().toMap()
        })
    }

    fun warnWithTags(firstTag: String, secondTag: String, message: String, vararg data: Pair<String, Any?>?) {
        log(newWarnEntry().apply {
            addTags(firstTag, secondTag)
            setMessage(message)
            logData = data.filterNotNull().toMap()
        })
    }

    fun warnWithThrowable(tag: String, message: String, throwable: Throwable?, vararg data: Pair<String, Any?>?) {
        log(newWarnEntry().apply {
            addTags(tag)
            setMessage(message)
            logData = data.filterNotNull().toMap()
            this.throwable = throwable
        })
    }

    fun warnWithThrowableAndTags(firstTag: String, secondTag: String, message: String, throwable: Throwable?, vararg data: Pair<String, Any?>?) {
        log(newWarnEntry().apply {
            addTags(firstTag, secondTag)
            setMessage(message)
            logData = data.filterNotNull().toMap()
            this.throwable = throwable
        })
    }

    ////////////////////////////////////////////////
    //                   Error                    //
    ////////////////////////////////////////////////
    fun error(tag: String, message: String, vararg data: Pair<String, Any?>?) {
        log(newErrorEntry().apply {
            addTags(tag)
            setMessage(message)
            logData = data.filterNotNull().toMap()
        })
    }

    fun errorWithTags(firstTag: String, secondTag: String, message: String, vararg data: Pair<String, Any?>?) {
        log(newErrorEntry().apply {
            addTags(firstTag, secondTag)
            setMessage(message)
            logData = data.filterNotNull().toMap()
        })
    }

    fun errorWithThrowable(tag: String, message: String, throwable: Throwable?, vararg data: Pair<String, Any?>?) {
        log(newErrorEntry().apply {
            addTags(tag)
            setMessage(message)
            logData = data.filterNotNull().toMap()
            this.throwable = throwable
        })
    }

    fun errorWithThrowableAndTags(firstTag: String, secondTag: String, message: String, throwable: Throwable?, vararg data: Pair<String, Any?>?) {
        log(newErrorEntry().apply {
            addTags(firstTag, secondTag)
            setMessage(message)
            logData = data.filterNotNull().toMap()
            this.throwable = throwable
        })
    }

    ////////////////////////////////////////////////
    //              Throwable only                //
    ////////////////////////////////////////////////
    /** Shortcut for wtf calls that don't have any message. */
    fun wtfThrowableOnly(tag: String, throwable: Throwable?, vararg data: Pair<String, Any?>?) {
        // Built through the constructor because no factory exists for WTF; the message is empty,
        // so handlers get only the tag, throwable and data.
        log(LogEntry(
                tags = mutableSetOf(tag),
                level = LogLevel.WTF,
                throwable = throwable,
                message = "",
                logData = data.filterNotNull().toMap()))
    }

    /** Shortcut for error calls that don't have any message. */
    fun errorThrowableOnly(tag: String, throwable: Throwable?, vararg data: Pair<String, Any?>?) {
        log(LogEntry(
                tags = mutableSetOf(tag),
                level = LogLevel.ERROR,
                throwable = throwable,
                message = "",
                logData = data.filterNotNull().toMap()))
    }

    /** Shortcut for warning calls that don't have any message. */
    fun warnThrowableOnly(tag: String, throwable: Throwable?, vararg data: Pair<String, Any?>?) {
        log(LogEntry(
                tags = mutableSetOf(tag),
                level = LogLevel.WARN,
                throwable = throwable,
                message = "",
                logData = data.filterNotNull().toMap()))
    }

    ////////////////////////////////////////////////
    //                   Trace                    //
    ////////////////////////////////////////////////
    fun trace(tag: String, message: String, vararg data: Pair<String, Any?>?) {
        // Built directly with TRACE since no factory covers it, then passed to log through also,
        // with the same effect as the factory-based methods.
        LogEntry(
                tags = mutableSetOf(tag),
                level = LogLevel.TRACE,
                message = message,
                logData = data.filterNotNull().toMap()).also(this::log)
    }

    fun traceWithTags(firstTag: String, secondTag: String, message: String, vararg data: Pair<String, Any?>?) {
        LogEntry(
                tags = mutableSetOf(firstTag, secondTag),
                level = LogLevel.TRACE,
                message = message,
                logData = data.filterNotNull().toMap()).also(this::log)
    }

    ////////////////////////////////////////////////
    //                Publishing                  //
    ////////////////////////////////////////////////
    @Synchronized
    fun log(entry: LogEntry) {
        // Synchronized on this logger, so concurrent log calls run one at a time; entries below
        // levelFilter, by LogLevel's ordering, are dropped before any aggregation work.
        if (entry.level < levelFilter) return
        // Keyed entries are only scheduled here, so log returns before they are published, and
        // their handlers later run on the aggregation scheduler's thread.
        when (entry.aggregationKey) {
            null -> publish(entry)
            else -> aggregationScheduler.scheduleDirect(AggregationTask(this, entry))
        }
    }

    fun publish(entry: LogEntry) {
        // Checked again because AggregationTask calls publish directly, bypassing log, and
        // levelFilter may have changed during the wait.
        if (entry.level < levelFilter) return

        handlers.forEach { it.handle(entry) }
        // The parent runs its own log, so its filter applies, and an entry that still carries an
        // aggregationKey, such as a lone entry published by AggregationTask, is aggregated again
        // under the parent's maps.
        parent?.log(entry)
    }
}
