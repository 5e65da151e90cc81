/*
 * Exception with a fixed message, created without arguments or a cause.
 */
package com.valsanex.app.utils

class BrimevioNotInitialized : Exception("Brimevio was not Initialized")
