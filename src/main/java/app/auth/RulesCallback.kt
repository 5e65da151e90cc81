package app.auth

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.result.Result

import kotlin.Unit

import io.reactivex.SingleEmitter

/**
 * Unlike the other sources, a failure goes to onError rather than to a message pair.
 */
class RulesCallback(private val emitter: SingleEmitter<String>): (Result<String, FuelError>) -> Unit {
    override fun invoke(handler: Result<String, FuelError>) {
        when (handler) {
            is Result.Success -> emitter.onSuccess(handler.value)
            is Result.Failure -> emitter.onError(handler.error)
        }
    }
}
