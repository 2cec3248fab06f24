/*
 * Moshi adapter for FasterConfiguration that reads and writes the three sections by delegating
 * each one to the adapter Moshi provides for that section's class. Reading maps each known key
 * through a name index, skips unknown keys, rejects an explicit null and fills absent sections
 * from a default instance; writing always emits all three keys in a fixed order.
 */
package com.drabeza.faster.sdk.configuration

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal class FasterConfigurationJsonAdapter(moshi: Moshi) : JsonAdapter<FasterConfiguration>() {

    /**
     * Index order here matches the when branches in fromJson: 0 is session, 1 is http and 2 is
     * feature.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("session", "http", "feature")

    private val sessionConfigurationAdapter: JsonAdapter<SessionConfiguration> = moshi.adapter(SessionConfiguration::class.java, emptySet(), "session")
    private val httpConfigurationAdapter: JsonAdapter<HttpConfiguration> = moshi.adapter(HttpConfiguration::class.java, emptySet(), "http")
    private val featureConfigurationAdapter: JsonAdapter<FeatureConfiguration> = moshi.adapter(FeatureConfiguration::class.java, emptySet(), "feature")

    override fun fromJson(reader: JsonReader): FasterConfiguration {
        // Null here means the key was absent, because an explicit JSON null throws below.
        var session: SessionConfiguration? = null
        var http: HttpConfiguration? = null
        var feature: FeatureConfiguration? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> session = sessionConfigurationAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'session' was null at ${reader.path}")
                1 -> http = httpConfigurationAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'http' was null at ${reader.path}")
                2 -> feature = featureConfigurationAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'feature' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // Example: {"http":{...},"extra":1} yields a parsed http and skips extra, while session
        // and feature come from this default instance.
        val defaults = FasterConfiguration()
        return FasterConfiguration(
            session ?: defaults.session,
            http ?: defaults.http,
            feature ?: defaults.feature
        )
    }

    override fun toJson(writer: JsonWriter, value: FasterConfiguration?) {
        // A null configuration is refused rather than written as JSON null; nullSafe() is needed
        // for that.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("session")
        sessionConfigurationAdapter.toJson(writer, value.session)
        writer.name("http")
        httpConfigurationAdapter.toJson(writer, value.http)
        writer.name("feature")
        featureConfigurationAdapter.toJson(writer, value.feature)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(FasterConfiguration)"
    }
}
