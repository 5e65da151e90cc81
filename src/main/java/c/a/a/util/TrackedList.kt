package c.a.a.util

/**
 * A mutable list that can commit its changes.
 */
interface TrackedList<T> : MutableList<T> {
    /**
     * Called after edits made through the MutableList methods to commit them.
     */
    fun commitChanges()
}
