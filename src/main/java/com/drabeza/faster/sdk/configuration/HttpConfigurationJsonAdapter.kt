/*
 * Converts HttpConfiguration to and from a JSON object with three long fields. fromJson collects
 * each recognised field into a nullable local, then fills any absent one from a
 * default-constructed instance through copy(). baseUrl is a body property, so it is never read or
 * written.
 */
package com.drabeza.faster.sdk.configuration

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal class HttpConfigurationJsonAdapter(
  moshi: Moshi
) : JsonAdapter<HttpConfiguration>() {
  /**
   * selectName returns 0, 1 or 2 by position in this list, so reordering the names breaks the
   * branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("connectTimeout",
      "readTimeout", "writeTimeout")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter<Long>(Long::class.javaPrimitiveType,
      emptySet(), "connectTimeout")

  override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("HttpConfiguration)")
  }

  override fun fromJson(reader: JsonReader): HttpConfiguration {
    var connectTimeout: Long? = null
    var readTimeout: Long? = null
    var writeTimeout: Long? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null throws here. A missing key leaves the local null, so the default
        // applies later.
        0 -> connectTimeout = longAdapter.fromJson(reader) ?:
            throw JsonDataException("Non-null value 'connectTimeout' was null at ${reader.path}")
        1 -> readTimeout = longAdapter.fromJson(reader) ?:
            throw JsonDataException("Non-null value 'readTimeout' was null at ${reader.path}")
        2 -> writeTimeout = longAdapter.fromJson(reader) ?:
            throw JsonDataException("Non-null value 'writeTimeout' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For example, {"readTimeout":10} yields 30, 10 and 30. copy() re-runs the init checks, so a
    // value below 5 throws IllegalArgumentException rather than JsonDataException.
    val configuration = HttpConfiguration()
    return configuration.copy(
        connectTimeout = connectTimeout ?: configuration.connectTimeout,
        readTimeout = readTimeout ?: configuration.readTimeout,
        writeTimeout = writeTimeout ?: configuration.writeTimeout)
  }

  override fun toJson(writer: JsonWriter, value: HttpConfiguration?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Always writes all three timeouts, even when they equal the defaults.
    writer.beginObject()
    writer.name("connectTimeout")
    longAdapter.toJson(writer, value.connectTimeout)
    writer.name("readTimeout")
    longAdapter.toJson(writer, value.readTimeout)
    writer.name("writeTimeout")
    longAdapter.toJson(writer, value.writeTimeout)
    writer.endObject()
  }
}
