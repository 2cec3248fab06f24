/*
 * A stored session in which only id and startedAt are required; each ntp time sits beside its
 * device-clock twin and may be null.
 */
package com.drabeza.faster.sdk.analytics.model

import java.util.Date
import java.util.UUID

data class Session(
    val id: UUID,
    val userId: String? = null,
    val geoPoint: Map<String, Double>? = null,
    val properties: Map<String, Any>? = null,
    val createdInBackground: Boolean = false,
    val startedAt: Date,
    val ntpStartedAt: Date? = null,
    val updatedAt: Date? = null,
    val ntpUpdatedAt: Date? = null,
    val remotelyPersisted: Boolean = false,
    val closed: Boolean = false
)
