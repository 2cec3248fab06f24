/*
 * Reads and writes BigDecimal values for Moshi, with JSON null mapping to Kotlin null in both
 * directions; reading builds the value from the token's text, so the digits are taken as written.
 */
package com.drabeza.faster.sdk.analytics.model.serialization

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import java.math.BigDecimal

internal class BigDecimalJsonAdapter : JsonAdapter<BigDecimal>() {

    override fun fromJson(reader: JsonReader): BigDecimal? {
        // A null token must be consumed before returning, or the reader would stay on it.
        if (reader.peek() == JsonReader.Token.NULL) {
            reader.nextNull<Void>()
        } else {
            return BigDecimal(reader.nextString())
        }
        return null
    }

    override fun toJson(writer: JsonWriter, value: BigDecimal?) {
        if (value != null) {
            writer.value(value)
        } else {
            writer.nullValue()
        }
    }
}
