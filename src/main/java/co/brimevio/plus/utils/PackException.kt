/*
 * Open base for pack errors, so one catch of PackException covers its subclasses.
 */
package co.brimevio.plus.utils

open class PackException : Exception()
