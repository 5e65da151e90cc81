/*
 * A do-nothing singleton identical to UnitFunction1, which ignores any argument including null.
 */
package app.rx.ops

object UnitFunction1Alt :(Any?)->Unit{
    override fun invoke(p1: Any?) {
        return
    }

}
