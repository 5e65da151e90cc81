/*
 * A shared singleton no-argument function that does nothing, usable as a default callback.
 */
package app.rx.ops

object UnitFunction0 :()->Unit{
    override fun invoke() {
        return
    }
}
