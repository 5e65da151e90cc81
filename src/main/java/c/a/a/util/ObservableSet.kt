/*
 * Declares a MutableSet subtype that adds no members of its own.
 */
package c.a.a.util

interface ObservableSet<T> : MutableSet<T>
