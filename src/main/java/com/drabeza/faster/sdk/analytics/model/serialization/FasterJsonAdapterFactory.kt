/*
 * Supplies Moshi with adapters for Date, BigDecimal and UUID, each wrapped so that a failed read
 * is logged and yields null instead of throwing. Any other type, any annotated use and any enum
 * gets null, so Moshi asks its next factory.
 */
package com.drabeza.faster.sdk.analytics.model.serialization

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.Type
import java.math.BigDecimal
import java.util.Date
import java.util.UUID

internal class FasterJsonAdapterFactory : JsonAdapter.Factory {

    override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
        if (annotations.isNotEmpty()) return null // This factory is only for non-annotated types
        val rawClass = Types.getRawType(type)
        if (rawClass.isEnum) return null // This factory is only for non-enum types
        // The unchecked cast lets all three adapters share the one wrapper type.
        val adapter: JsonAdapter<Any>? = when (rawClass){
            Date::class.java -> DateJsonAdapter()
            BigDecimal::class.java -> BigDecimalJsonAdapter()
            UUID::class.java -> UUIDJsonAdapter()
            else -> null
        } as JsonAdapter<Any>?

        if (adapter != null) {
            return SafeFasterJsonAdapter(adapter)
        }

        return null
    }
}
