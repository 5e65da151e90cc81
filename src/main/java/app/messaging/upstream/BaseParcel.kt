/*
 * Builds an upstream message's JSON from its own adapter output merged with an extras map. send()
 * subscribes to every payload provider's stream on the IO scheduler and hands each emitted map to
 * ExtrasCollector. JSON written by writeTo includes only what extras holds at that moment, so
 * extras appear only when it runs after send has collected them.
 */
package app.messaging.upstream

import app.config.RxSchedulers
import app.logging.Logger
import co.brimevio.plus.messaging.UpstreamMessage
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.internal.functions.Functions

/**
 * Upstream message whose JSON can be extended with extra fields collected from payload providers before sending.
 */
abstract class BaseParcel<T>(
    type: Int,
    @Transient val adapterProvider: (Moshi) -> JsonAdapter<T>,
    @Transient private val sources: List<PayloadProvider>? = null
) : UpstreamMessage(type) {

    @Transient
    internal var extras: MutableMap<String, Any>? = null

    override fun writeTo(moshi: Moshi, writer: JsonWriter) {
        val adapter = adapterProvider(moshi)

        // The adapter must produce a JSON object so the value can be cast to a map. Extras added
        // next replace any adapter field that has the same key.
        val objectMap: MutableMap<String, Any?> = adapter.toJsonValue(this as T) as MutableMap<String, Any?>
        // A null extras, as when send has not run, adds nothing.
        objectMap.putAll(extras ?: emptyMap())

        moshi.adapter<Any>(Any::class.java).toJson(writer, objectMap)
    }

    override fun send(): Completable {
        // Without providers, nothing is collected and extras keeps its previous value.
        val providers = sources ?: return Completable.complete()
        // Each send starts with a new map so extras from an earlier call don't carry over.
        extras = mutableMapOf()
        return Observable
            .fromIterable(
                providers.map { provider ->
                    try {
                        provider.payload
                            .subscribeOn(RxSchedulers.ioScheduler)
                            .toObservable()
                            .doOnError(PayloadErrorHandler)
                            .onErrorReturn(PayloadErrorFallback)
                    } catch (ex: Exception) {
                        // A provider whose payload getter throws is logged and counts as an empty
                        // map, so one failing provider does not fail the send.
                        Logger.errorThrowableOnly("Messaging", ex)
                        Observable.just<Map<String, Any?>>(emptyMap())
                    }
                }
            )
            .flatMap(Functions.identity())
            .subscribeOn(RxSchedulers.ioScheduler)
            .doOnNext(ExtrasCollector(this))
            .ignoreElements()
    }
}
