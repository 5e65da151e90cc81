/*
 * Adapts a one-argument Kotlin function to a Consumer that accepts null and ignores the result.
 */
package app.rx.ops

import io.reactivex.functions.Consumer

class Function1Consumer :Consumer<Any?> {
    private val function: (Any?) -> Any
    constructor(function: (Any?) -> Any){
        this.function = function
    }
    override fun accept(o: Any?) {
        function.invoke(o)

    }

}
