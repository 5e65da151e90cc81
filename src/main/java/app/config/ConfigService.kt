/*
 * Declares asynchronous string and long config lookups by section and name, each given a default,
 * plus clearing of keys.
 */
package app.config

import io.reactivex.Single

interface ConfigService {
    fun getString(section: String, name: String, default: String): Single<String>
    fun getLong(section: String, name: String, default: Long?): Single<Long>
    fun clearKeys(vararg keys: String)
}
