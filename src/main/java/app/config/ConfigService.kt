package app.config

import l.a.r_2

interface ConfigService {
    fun getString(section: String, name: String, default: String): r_2<String>
    fun getLong(section: String, name: String, default: Long?): r_2<Long>
    fun clearKeys(vararg keys: String)
}
