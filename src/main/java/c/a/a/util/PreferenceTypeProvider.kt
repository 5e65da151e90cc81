/*
 * Builds the reflective type Map<String, Long> and passes it to the owner's
 * moshiProvider.fromType, returning the result untyped.
 */
package c.a.a.util

import com.squareup.moshi.Types
import java.lang.reflect.ParameterizedType

/**
 * Gets the Moshi adapter for a `Map<String, Long>`.
 */
internal class PreferenceTypeProvider(private val owner: PreferenceStore) : () -> Any? {
    override fun invoke(): Any? {
        // javaObjectType gives the boxed java.lang.Long, since a primitive long cannot be a type
        // argument.
        val type: ParameterizedType = Types.newParameterizedType(Map::class.java, String::class.java, Long::class.javaObjectType)
        return owner.moshiProvider.fromType<Map<String, Long>>(type)
    }
}
