/*
 * An RxJava predicate that lets through true values and filters out false ones.
 */
package app.topic

import io.reactivex.functions.Predicate

internal object BooleanPredicate : Predicate<Boolean> {
    override fun test(it: Boolean): Boolean {
        return it
    }
}
