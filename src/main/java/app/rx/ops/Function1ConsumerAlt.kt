/*
 * Behaves like Function1Consumer: it passes each value, null included, to the function and ignores
 * its result.
 */
package app.rx.ops

import io.reactivex.functions.Consumer

class Function1ConsumerAlt :Consumer<Any?> {
    private val function: (Any?) -> Any
    constructor(function: (Any?) -> Any){
        this.function = function
    }
    override fun accept(p1: Any?) {
        function.invoke(p1)

    }

}
