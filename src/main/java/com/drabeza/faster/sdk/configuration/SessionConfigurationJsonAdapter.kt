/*
 * Converts SessionConfiguration to and from a JSON object holding only sessionInactivity. A
 * missing key falls back to the constructor default, and the constructor's require check applies
 * to whatever value is read.
 */
package com.drabeza.faster.sdk.configuration

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal class SessionConfigurationJsonAdapter(
  moshi: Moshi
) : JsonAdapter<SessionConfiguration>() {
  private val options: JsonReader.Options = JsonReader.Options.of("sessionInactivity")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter<Long>(Long::class.javaPrimitiveType,
      emptySet(), "sessionInactivity")

  override fun toString(): String = buildString(47) {
    append("GeneratedJsonAdapter(").append("SessionConfiguration)")
  }

  override fun fromJson(reader: JsonReader): SessionConfiguration {
    var sessionInactivity: Long? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null throws. An absent key keeps the local null, so the default is
        // used.
        0 -> sessionInactivity = longAdapter.fromJson(reader) ?:
            throw JsonDataException("Non-null value 'sessionInactivity' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // This instance exists only to supply the default. For example, {"sessionInactivity":5000}
    // passes 5000 to the constructor, which rejects it because it is below 10000.
    val configuration = SessionConfiguration()
    return SessionConfiguration(
        sessionInactivity ?: configuration.sessionInactivity)
  }

  override fun toJson(writer: JsonWriter, value: SessionConfiguration?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("sessionInactivity")
    // sessionRefreshDelayMillis is not written. It is recomputed on construction, so 300000 read
    // back gives 30000.
    longAdapter.toJson(writer, value.sessionInactivity)
    writer.endObject()
  }
}
