package app.rx.ops

import app.logging.Logger
import io.reactivex.functions.Consumer

/**
 * Logs each received Throwable as one error entry carrying all tags.
 */
class ErrorReporterThird<T> :Consumer<Any?> {
    val tags:Array<String>

    constructor(tags: Array<String>) {
        this.tags = tags
    }

    override fun accept(p1: Any?) {
        // Non-Throwable input throws ClassCastException.
        val error = p1 as Throwable
        with(Logger.newErrorEntry()){
            this.addTags(*this@ErrorReporterThird.tags)
            this.setThrowable(error)
            Logger.log(this)
        }
    }
}
