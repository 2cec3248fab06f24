/*
 * Wraps another adapter so that any error while reading is logged as a warning and becomes null;
 * writing goes straight to the wrapped adapter, so its errors still propagate.
 */
package com.drabeza.faster.sdk.analytics.model.serialization

import com.drabeza.faster.sdk.util.Log
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter

internal class SafeFasterJsonAdapter<T>(private val delegate: JsonAdapter<T>) : JsonAdapter<T>() {

    override fun fromJson(reader: JsonReader): T? {
        return try {
            delegate.fromJson(reader)
        } catch (e: Throwable) {
            Log.warn("Failed to deserialize object, returning null: ${e.message}", e)
            null
        }
    }

    override fun toJson(writer: JsonWriter, value: T?) {
        delegate.toJson(writer, value)
    }
}
