/*
 * Wraps a PublishSubject behind an Observable that exposes only accept, so outside code cannot
 * complete or fail the stream.
 */
package app.rx.ops

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.subjects.PublishSubject

/**
 * A hot source that only emits values: each accepted value goes to the current subscribers. It
 * never completes or fails.
 */
class PublishRelay<T : Any> : Observable<T>() {
    /**
     * Serialized, so accept may be called from several threads at once. A subscriber misses values
     * accepted before it subscribed.
     */
    private val subject = PublishSubject.create<T>().toSerialized()

    fun accept(value: T) = subject.onNext(value)

    override fun subscribeActual(observer: Observer<in T>) = subject.subscribe(observer)

    companion object {
        fun <T : Any> create() = PublishRelay<T>()
    }
}
