/*
 * Works the same as Function0Action: it runs the function as an Action and drops its result.
 */
package app.rx.ops

import io.reactivex.functions.Action

class Function0RunAction(private val function: () -> Any) : Action {
    override fun run() {
        function()
    }
}
