/*
 * Groups upstream items into lists by a running size total. Each item's size from sizeSelector is
 * added to the count, and the item is appended to the buffer. Once the count reaches bufferSize,
 * the list is emitted and both are reset. The count and list live in Ref holders supplied by the
 * caller, so their state outlives a single subscription.
 */
package app.rx.ops

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import kotlin.jvm.internal.Ref

class BufferOperator<T> : ObservableOnSubscribe<List<T>> {
    private val upstream:Observable<T>
    private val sizeSelector:(T)->Number
    private val bufferSize:Int
    /**
     * This count is held by reference and is not reset per subscribe, so every subscription to
     * this operator shares the running total.
     */
    private val count:Ref.IntRef
    private val buffer:Ref.ObjectRef<MutableList<T>>

    constructor(
        upstream: Observable<T>,
        count: Ref.IntRef,
        bufferSize: Int,
        buffer: Ref.ObjectRef<MutableList<T>>,
        sizeSelector: (T) -> Number
    ) {
        this.upstream = upstream
        this.count = count
        this.bufferSize = bufferSize
        this.buffer = buffer
        this.sizeSelector = sizeSelector
    }
    // Collects upstream items and emits them as one list once their summed size reaches bufferSize;
    // whatever is left is emitted on completion.
    override fun subscribe(emitter: ObservableEmitter<List<T>>) {
        fun flush(){
            // Because the check is >=, with bufferSize 10 and sizes 4, 4, 3 the list is emitted at
            // count 11. A bufferSize of 0 or less emits after every item.
            if(this.count.element>=this.bufferSize) {
                emitter.onNext(this.buffer.element)
                this.count.element = 0
                // A fresh list is installed here, so the list that was just emitted is never
                // appended to again.
                this.buffer.element = arrayListOf()
            }
        }

        fun next(e: T) {
            // toInt truncates fractional sizes, so a size of 2.7 counts as 2.
            this.count.element = this.count.element.plus(sizeSelector.invoke(e).toInt())
            this.buffer.element.add(e)
            flush()
        }

        fun error(e: Throwable) {
            emitter.onError(e)
        }

        fun complete(){
            // The list is emitted even when it is empty, and count and buffer are not reset here.
            emitter.onNext(this.buffer.element)
            emitter.onComplete()
        }

        emitter.setDisposable(this.upstream.subscribeBy(::error, ::complete, ::next))
    }


}
