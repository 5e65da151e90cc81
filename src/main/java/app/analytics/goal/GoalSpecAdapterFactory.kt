package app.analytics.goal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.lang.reflect.Type

/**
 * Reads and writes a [GoalSpec] as the goal kind its "goal_type" field names, so stored goal lists
 * keep each goal's kind.
 */
object GoalSpecAdapterFactory : JsonAdapter.Factory {
    override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? =
            if (type == GoalSpec::class.java) Adapter(moshi) else null

    @Suppress("UNCHECKED_CAST")
    private class Adapter(moshi: Moshi) : JsonAdapter<GoalSpec>() {
        private val typeAdapter = moshi.adapter(GoalType::class.java)
        private val adapters = mapOf(
                GoalType.ACTIVITY_REACH to ActivityReachGoalAdapterFactory(moshi),
                GoalType.FRAGMENT_REACH to FragmentReachGoalAdapterFactory(moshi),
                GoalType.BUTTON_CLICK to ButtonClickGoalAdapterFactory(moshi)
        ) as Map<GoalType, JsonAdapter<GoalSpec>>

        override fun fromJson(reader: JsonReader): GoalSpec? {
            val value = reader.readJsonValue() ?: return null
            val goalType = typeAdapter.fromJsonValue((value as Map<*, *>)["goal_type"])
            return adapters.getValue(goalType ?: GoalType.ACTIVITY_REACH).fromJsonValue(value)
        }

        override fun toJson(writer: JsonWriter, value: GoalSpec?) {
            if (value == null) writer.nullValue() else adapters.getValue(value.goalType).toJson(writer, value)
        }
    }
}
