/*
 * Exception thrown when a requested pack item does not exist.
 */
package co.brimevio.plus.utils

class NoSuchPackItemException : PackException()
