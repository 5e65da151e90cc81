/*
 * Exception thrown when a pack item has a type that is not accepted.
 */
package co.brimevio.plus.utils

class InvalidPackItemTypeException : PackException()
