/*
 * Supplies a Single of extra JSON fields. Its getter may throw BrimevioException.
 */
package app.messaging.upstream

import co.brimevio.plus.internal.BrimevioException
import io.reactivex.Single

abstract class PayloadProvider {
    @get:Throws(BrimevioException::class)
    abstract val payload: Single<Map<String, Any?>>
}
