/*
 * Calls onNext with each value as its receiver and keeps exceptions from leaving accept. A caught
 * Exception goes to onError when one is given; otherwise it is logged as an error entry with the
 * tags. Throwables that are not Exceptions still propagate.
 */
package app.rx.ops

import app.logging.Logger
import io.reactivex.functions.Consumer

class SafeConsumer<T> :Consumer<T> {
    private val onNext:(T.()->Unit)?
    private val onError:((Throwable)->Unit)?
    private val tags:Array<String>

    constructor(onNext: (T.() -> Unit)?, onError:((Throwable)->Unit)?, tags: Array<String>) {
        this.onNext = onNext
        this.onError = onError
        this.tags = tags
    }

    override fun accept(value: T) {
       try{
           // When onNext is null, accept does nothing.
           onNext?.invoke(value)
       }catch(error: Exception){
         if(onError != null){
             onError?.invoke(error)
         }else{
             with(Logger.newErrorEntry()){
                 this.addTags(*this@SafeConsumer.tags)
                 this.setThrowable(error)
                 Logger.log(this)
             }
         }
       }

    }
}
