/*
 * Converts Date values to and from JSON strings using the shared formatter from DateFormat, and
 * writes null for a null Date.
 */
package com.drabeza.faster.sdk.analytics.model.serialization

import com.drabeza.faster.sdk.util.DateFormat
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import java.util.Date

internal class DateJsonAdapter : JsonAdapter<Date>() {

    /**
     * Expects a string token; a parse failure throws, which the factory's wrapping adapter turns
     * into null.
     */
    override fun fromJson(reader: JsonReader): Date = DateFormat.formatter().parse(reader.nextString())

    override fun toJson(writer: JsonWriter, value: Date?) {
        if (value != null) {
            writer.value(DateFormat.formatter().format(value))
        } else {
            writer.nullValue()
        }
    }
}
