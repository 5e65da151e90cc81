/*
 * Logs each received throwable as an error entry labelled with the tags fixed at construction.
 */
package app.rx.ops

import app.logging.Logger
import io.reactivex.functions.Consumer

class ErrorReporter :Consumer<Throwable> {
    val tags:Array<String>

    constructor(tags: Array<String>) {
        this.tags = tags
    }

    override fun accept(error: Throwable) {
       with(Logger.newErrorEntry()){
          this.addTags(*this@ErrorReporter.tags)
           this.setThrowable(error)
           Logger.log(this)
       }
    }
}
