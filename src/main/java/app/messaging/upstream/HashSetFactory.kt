/*
 * Function object that returns a new, empty HashSet on each call.
 */
package app.messaging.upstream

object HashSetFactory : () -> HashSet<Any> {
    override fun invoke(): HashSet<Any> = HashSet()
}
