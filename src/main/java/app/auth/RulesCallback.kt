/*
 * Adapts a Fuel string response to an RxJava Single: success emits the body, and, unlike the other
 * sources, a failure calls onError with the FuelError.
 */
package app.auth

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.result.Result

import kotlin.Unit

import io.reactivex.SingleEmitter

class RulesCallback(private val emitter: SingleEmitter<String>): (Result<String, FuelError>) -> Unit {
    override fun invoke(result: Result<String, FuelError>) {
        when (result) {
            is Result.Success -> emitter.onSuccess(result.value)
            is Result.Failure -> emitter.onError(result.error)
        }
    }
}
