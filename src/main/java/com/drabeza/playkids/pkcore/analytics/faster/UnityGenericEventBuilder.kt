/*
 * Builds an analytics event from Unity parameters whose values carry a type tag, such as
 * "Integer:5". Each value is split at its first colon, and the tag picks which typed dimension
 * gets the rest. A value with no colon, an unknown tag or an unparsable number is stored as the
 * original full string.
 */
package com.drabeza.playkids.pkcore.analytics.faster

import com.drabeza.faster.sdk.analytics.builders.event.EventBuilder

import java.util.HashMap

class UnityGenericEventBuilder(eventName: String, parameters: HashMap<String, String>, eventRevision: Int) : EventBuilder(eventName, eventRevision) {

    companion object {
        private const val Delimiter = ":"
        private const val IntPrefix = "Integer"
        private const val LongPrefix = "Long"
        private const val BooleanPrefix = "Boolean"
        private const val DoublePrefix = "Double"
    }

    init {
        parameters.forEach { (key, value) ->
            try {
                val parsedValue = value.split(Delimiter, limit = 2)
                // With no colon the split has one element, so this index throws and the catch
                // stores the raw value.
                val concreteValue = parsedValue[1]
                when (parsedValue[0]) {
                    IntPrefix -> dimension(key, concreteValue.toInt())
                    LongPrefix -> dimension(key, concreteValue.toLong())
                    // toBoolean never throws: only "true", ignoring case, becomes true, and any
                    // other text becomes false.
                    BooleanPrefix -> dimension(key, concreteValue.toBoolean())
                    DoublePrefix -> dimension(key, concreteValue.toDouble())
                    else -> dimension(key, value)
                }
            } catch (e: Exception) {
                dimension(key, value)
            }
        }
    }
}
