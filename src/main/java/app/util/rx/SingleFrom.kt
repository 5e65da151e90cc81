package app.util.rx

import io.reactivex.Single

/** A Single that runs [block] on each subscription and emits its result. */
fun <T> singleFrom(block: () -> T): Single<T> = Single.fromCallable { block() }
