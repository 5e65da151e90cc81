/*
 * Moshi adapter for the Action interface that dispatches on the action_type field. Reading loads
 * the whole value as a map, picks the kind with that name, and lets that kind's adapter parse the
 * same map. Writing finds the kind by the value's exact class, turns the value into a map with
 * that kind's adapter, and adds the action_type entry, so written actions read back as the same
 * kind.
 */
package app.notification.actions

import co.brimevio.plus.notification.actions.*
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import notification.adapter.*

/**
 * Reads an action by its "action_type" through the concrete action's adapter. An unknown type or
 * an action that fails to parse becomes a [FallbackAction] (reported as a bad action when built).
 */
class ActionJsonAdapter(private val moshi: Moshi) : JsonAdapter<Action>() {
    private class Kind(val name: String, val type: Class<out Action>, val factory: (Moshi) -> JsonAdapter<out Action>)

    // Each name and each class appears once, so lookup by either is unambiguous. An Action class
    // missing from this list can be neither read nor written by its own adapter.
    private val kinds = listOf(
        Kind("app", AppAction::class.java, AppActionAdapter),
        Kind("url", UrlAction::class.java, UrlActionAdapter),
        Kind("intent", IntentAction::class.java, IntentActionAdapter),
        Kind("webview", WebViewAction::class.java, WebViewActionAdapter),
        Kind("dialog", DialogAction::class.java, DialogActionAdapter),
        Kind("dismiss", DismissAction::class.java, DismissActionAdapter),
        Kind("download_app", DownloadAppAction::class.java, DownloadAppActionAdapter),
        Kind("download_webview", DownloadAndWebViewAction::class.java, DownloadAndWebViewActionAdapter),
        Kind("rate", CafeBazaarRateAction::class.java, CafeBazaarRateActionAdapter),
        Kind("user_activity", UserActivityAction::class.java, UserActivityActionAdapter),
        Kind("fallback", FallbackAction::class.java, FallbackActionAdapter)
    )

    private val mapAdapter: JsonAdapter<Map<String, Any?>> =
        moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))

    override fun fromJson(reader: JsonReader): Action? {
        /**
         * JSON null gives null, not a FallbackAction.
         */
        val value = reader.readJsonValue() ?: return null
        /**
         * Arrays, strings, numbers and booleans all become a FallbackAction.
         */
        val map = value as? Map<*, *> ?: return FallbackAction()
        /**
         * A missing action_type reads as null and matches no name. For example,
         * {"action_type":"share"} also falls back.
         */
        val kind = kinds.firstOrNull { it.name == map[TYPE_KEY] } ?: return FallbackAction()
        return try {
            // A concrete adapter that returns null also falls back. Only JsonDataException, such
            // as a missing required field, is turned into a fallback.
            kind.factory(moshi).fromJsonValue(map) ?: FallbackAction()
        } catch (e: JsonDataException) {
            FallbackAction()
        }
    }

    override fun toJson(writer: JsonWriter, value: Action?) {
        if (value == null) {
            writer.nullValue()
            return
        }
        // Matching compares exact classes.
        val kind = kinds.first { it.type == value.javaClass }
        // A concrete adapter whose output is not an object contributes no fields, so only the type
        // is written.
        @Suppress("UNCHECKED_CAST")
        val fields = (kind.factory(moshi) as JsonAdapter<Action>).toJsonValue(value) as? Map<*, *> ?: emptyMap<String, Any?>()
        // Keys are turned into strings, and the type entry is added last, so it overrides any
        // field of the same name. For example, a UrlAction written as {"url":"…"} becomes
        // {"url":"…","action_type":"url"}.
        mapAdapter.toJson(writer, fields.entries.associate { it.key.toString() to it.value } + (TYPE_KEY to kind.name))
    }

    companion object {
        const val TYPE_KEY = "action_type"
    }
}
