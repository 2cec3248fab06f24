package com.drabeza.faster.sdk.analytics.builders.event

import com.drabeza.faster.sdk.analytics.model.Event
import java.util.UUID

/**
 * Builds an [Event] of the given name and revision; each dimension is kept under its key.
 */
open class EventBuilder(private val eventName: String, private val eventRevision: Int) {

    private val dimensions = LinkedHashMap<String, Any>()

    fun dimension(key: String, value: Any) = apply { dimensions[key] = value }

    fun build() = Event(UUID.randomUUID(), null, eventName, eventRevision, dimensions.toMap())
}
