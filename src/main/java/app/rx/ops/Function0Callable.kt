/*
 * Adapts a no-argument Kotlin function to a Callable and returns its result unchanged.
 */
package app.rx.ops

import java.util.concurrent.Callable

class Function0Callable(private val function:()->Any) : Callable<Any> {
    override fun call(): Any {
      return function()
    }

}
