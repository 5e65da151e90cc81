/*
 * Starts an asynchronous GET for the rules text; the callback, not subscribe, completes the
 * Single.
 */
package app.auth

import com.github.kittinunf.fuel.httpGet

import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

object RulesSource : SingleOnSubscribe<String> {

    override fun subscribe(emitter: SingleEmitter<String>) {
        "https://service.example/api/getRules".httpGet().responseString(RulesCallback(emitter))
    }

}
