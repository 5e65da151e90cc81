/*
 * Exception for pack parse failures; it extends Exception directly, so a catch of PackException
 * does not catch it.
 */
package co.brimevio.plus.utils

class PackParseException : Exception()
