/*
 * Adapts a no-argument Kotlin function to an RxJava Action and discards its result.
 */
package app.rx.ops

import io.reactivex.functions.Action

class Function0Action(private val function: () -> Any) : Action {
    override fun run() {
        function()
    }

}
