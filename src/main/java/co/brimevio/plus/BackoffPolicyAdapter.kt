/*
 * Moshi adapter that stores a BackoffPolicy as its lowercase enum name. Reading upper-cases the
 * text, so Linear also works, and an unknown name throws IllegalArgumentException.
 */
package co.brimevio.plus

import androidx.work.BackoffPolicy
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

/** Writes work backoff policies as "linear" / "exponential". */
class BackoffPolicyAdapter {
    @ToJson
    fun toJson(policy: BackoffPolicy): String = policy.name.toLowerCase()

    @FromJson
    fun fromJson(json: String): BackoffPolicy = BackoffPolicy.valueOf(json.toUpperCase())
}
