/*
 * Turns the game's string-to-string parameter map into an analytics event. Each value is expected
 * to be JSON such as {"type":"Int","data":"3"}, which Gson decodes into UnityEncodedPrimitiveData.
 * Each value is then added as a dimension typed by its declared kind. All dimensions are added in
 * the constructor, so callers only invoke build().
 */
package com.drabeza.playkids.faster.analytics

import com.google.gson.Gson
import com.drabeza.faster.sdk.analytics.builders.event.EventBuilder
import java.util.HashMap

class UnityGenericEventBuilder(
    eventName: String,
    parameters: HashMap<String, String>,
    eventRevision: Int
) : EventBuilder(
    eventName = eventName,
    eventRevision = eventRevision
) {

    init {
        with(parameters) {
            forEach { entry ->
                val data = Gson().fromJson(entry.value, UnityEncodedPrimitiveData::class.java)
                when (data.getPrimitiveType()) {
                    UnityEncodedPrimitiveData.PrimitiveType.String -> dimension(entry.key, data.getDataAsString())
                    UnityEncodedPrimitiveData.PrimitiveType.Bool -> dimension(entry.key, data.getDataAsBoolean())
                    // Float and Int share getDataAsNumber, so the data text decides the kind: type
                    // "Float" with data "2" yields Int 2.
                    UnityEncodedPrimitiveData.PrimitiveType.Float,
                    UnityEncodedPrimitiveData.PrimitiveType.Int -> dimension(entry.key, data.getDataAsNumber())
                    // Unknown types keep the whole raw JSON string as a text dimension rather than
                    // the decoded data.
                    UnityEncodedPrimitiveData.PrimitiveType.Unknown -> dimension(entry.key, entry.value)
                }
            }
        }
    }
}
