/*
 * Reads and writes UUID values as their standard string form, with JSON null mapping to Kotlin
 * null in both directions.
 */
package com.drabeza.faster.sdk.analytics.model.serialization

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import java.util.UUID

internal class UUIDJsonAdapter : JsonAdapter<UUID>() {

    override fun fromJson(reader: JsonReader): UUID? {
        if (reader.peek() == JsonReader.Token.NULL) {
            reader.nextNull<Void>()
        } else {
            // A string not in UUID form makes fromString throw IllegalArgumentException.
            return UUID.fromString(reader.nextString())
        }
        return null
    }

    override fun toJson(writer: JsonWriter, value: UUID?) {
        if (value != null) {
            writer.value(value.toString())
        } else {
            writer.nullValue()
        }
    }
}
