/*
 * Groups log entries that share an aggregation key and, once no new entry for that key has come in
 * for the entry's interval, publishes either the lone entry or one AggregatedEntry holding them
 * all. Logger.log schedules each run on the logger's aggregation scheduler, and the debounce fires
 * on that same scheduler, where the per-key state is cleared.
 */
package app.logging

import app.rx.subscribeWithTags
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

class AggregationTask(val logger: Logger, val entry: Logger.LogEntry) : Runnable {

    override fun run() {
        val key = entry.aggregationKey
        val millis = entry.aggregationMillis
        if (key != null && millis != null) {
            if (!logger.pendingEntries.containsKey(key)) {
                logger.pendingEntries[key] = mutableListOf()
            }
            logger.pendingEntries[key]?.add(entry)
            // If there's already a pending task for this key, update pending entries and finish
            if (!logger.debouncers.containsKey(key)) {
                val debouncer = PublishSubject.create<Boolean>()
                // Each onNext restarts the quiet period and firstElement takes one emission, so
                // with 500 ms and entries at 0, 200 and 400 ms the handler runs once, near 900 ms,
                // with all three.
                debouncer.debounce(millis, TimeUnit.MILLISECONDS, logger.aggregationScheduler)
                        .firstElement()
                        .subscribeWithTags(onNext = {
                            try {
                                logger.pendingEntries[key]!!.also {
                                    if (it.size < 2) { // If there's 1 or less pending entries in the aggregator, don't aggregate at all.
                                        logger.publish(entry)
                                    } else {
                                        // The merged entry takes its message, tags, level,
                                        // throwable, display level and aggregator from the entry
                                        // whose run created the debouncer, not from later ones.
                                        logger.AggregatedEntry(
                                                it,
                                                entry.message,
                                                entry.tags,
                                                entry.level,
                                                entry.throwable,
                                                entry.displayLevel).also {
                                            entry.aggregator?.invoke(it)
                                            logger.publish(it)
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                // A failure in the aggregator or a handler becomes an ERROR entry
                                // on this logger, and the cleanup below still runs because it sits
                                // outside the try.
                                val message = e.message ?: ""
                                logger.LogEntry(message = message, level = LogLevel.ERROR, throwable = e).also(logger::log)
                            }
                            debouncer.onComplete()
                            logger.debouncers.remove(key)
                            logger.pendingEntries.remove(key)
                        })
                logger.debouncers[key] = debouncer
            }
            logger.debouncers[key]?.onNext(true)
        }
    }
}
