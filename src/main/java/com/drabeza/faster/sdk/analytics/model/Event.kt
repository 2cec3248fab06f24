/*
 * An analytics event with an id, an optional external id, a type, a revision and its dimensions.
 */
package com.drabeza.faster.sdk.analytics.model

import java.util.UUID

data class Event(
    val id: UUID,
    val externalId: String?,
    val type: String,
    val revision: Int,
    val dimensions: Map<String, Any>
)
