/*
 * A shared singleton one-argument function that ignores its argument and does nothing.
 */
package app.rx.ops

object UnitFunction1 :(Any?)->Unit{
    override fun invoke(p1: Any?) {
        return
    }

}
