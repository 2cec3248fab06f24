/*
 * Moshi adapter for FeatureConfiguration that reads the single allowCloudIdBackup key through the
 * boolean adapter, skips any other key, throws on an explicit null and keeps the default when the
 * key is absent. Writing always emits the key.
 */
package com.drabeza.faster.sdk.configuration

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal class FeatureConfigurationJsonAdapter(moshi: Moshi) : JsonAdapter<FeatureConfiguration>() {

    private val options: JsonReader.Options = JsonReader.Options.of("allowCloudIdBackup")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType!!, emptySet(), "allowCloudIdBackup")

    override fun fromJson(reader: JsonReader): FeatureConfiguration {
        var allowCloudIdBackup: Boolean? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> allowCloudIdBackup = booleanAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'allowCloudIdBackup' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both calls are needed: skipName moves past the key and skipValue moves past
                    // its value, nested objects included.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        val defaults = FeatureConfiguration()
        // Example: {} leaves the local null, so copy keeps true; {"allowCloudIdBackup":false}
        // gives false.
        return defaults.copy(allowCloudIdBackup ?: defaults.allowCloudIdBackup)
    }

    override fun toJson(writer: JsonWriter, value: FeatureConfiguration?) {
        // Null is refused; wrap with nullSafe() to write a JSON null.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("allowCloudIdBackup")
        booleanAdapter.toJson(writer, value.allowCloudIdBackup)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(FeatureConfiguration)"
    }
}
