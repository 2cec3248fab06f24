/*
 * Defines the JSON bodies of the device, session and event requests. Each body's toMap turns it
 * into a JSON value through the shared AnalyticsService moshi and then drops every key whose value
 * is null, so an absent optional field is left out rather than sent as null. Tracked events travel
 * as EventTracking entries inside an EventTrackRequestBody.
 */
package com.drabeza.faster.sdk.analytics.model.requests

import com.drabeza.faster.sdk.analytics.service.AnalyticsService
import com.drabeza.faster.sdk.util.filterNotNullValues
import java.util.Date
import java.util.UUID

/**
 * The body as JSON carries it: dates and ids as text, null values left out.
 */
@Suppress("UNCHECKED_CAST")
private fun RequestBody.jsonMap(): Map<String, Any> =
    (AnalyticsService.moshi.adapter(javaClass).toJsonValue(this) as Map<String, Any?>).filterNotNullValues()

/**
 * Carries the device's fields together with the opening session's id, user, location and
 * properties and the local and NTP time of the request.
 */
internal data class CreateDeviceRequestBody(
    val deviceId: UUID,
    val sessionId: UUID,
    val userId: String?,
    val trackInstall: Boolean,
    val platform: String,
    val system: String,
    val systemVersion: String?,
    val manufacturer: String?,
    val deviceModel: String?,
    val appVersion: String?,
    val sdkVersion: String,
    val vendorId: String?,
    val advertisingId: String?,
    val pushToken: String?,
    val cloudId: String?,
    val carrierId: String?,
    val timezone: String?,
    val language: String?,
    val geoPoint: Map<String, Double>?,
    val deviceProperties: Map<String, Any>?,
    val sessionProperties: Map<String, Any>?,
    val createdInBackground: Boolean,
    val localTimestamp: Date,
    val ntpLocalTimestamp: Date?
) : RequestBody {
    // Example: with userId = null the map has no userId key at all, while trackInstall = false
    // stays as false, since only nulls are dropped.
    override fun toMap() = jsonMap()
}

/**
 * Holds no platform, system, manufacturer or model fields: of these bodies, only the create body
 * has them.
 */
internal data class UpdateDeviceRequestBody(
    val deviceId: UUID,
    val systemVersion: String?,
    val appVersion: String?,
    val sdkVersion: String,
    val pushToken: String?,
    val cloudId: String?,
    val carrierId: String?,
    val timezone: String?,
    val language: String?,
    val properties: Map<String, Any>?,
    val localTimestamp: Date,
    val ntpLocalTimestamp: Date?
) : RequestBody {
    override fun toMap() = jsonMap()
}

/**
 * Repeats the device's version, token, carrier, locale and properties with each session, and is
 * the only body here that has buildNumber.
 */
internal data class CreateSessionRequestBody(
    val id: UUID,
    val deviceId: UUID,
    val userId: String?,
    val geoPoint: Map<String, Double>?,
    val systemVersion: String?,
    val appVersion: String?,
    val buildNumber: Int?,
    val sdkVersion: String,
    val pushToken: String?,
    val cloudId: String?,
    val carrierId: String?,
    val timezone: String?,
    val language: String?,
    val deviceProperties: Map<String, Any>?,
    val sessionProperties: Map<String, Any>?,
    val createdInBackground: Boolean,
    val startedAt: Date,
    val ntpStartedAt: Date?
) : RequestBody {
    override fun toMap() = jsonMap()
}

/**
 * updatedAt is required; ntpUpdatedAt may be null and then leaves no key.
 */
internal data class UpdateSessionRequestBody(
    val id: UUID,
    val userId: String?,
    val geoPoint: Map<String, Double>?,
    val properties: Map<String, Any>?,
    val updatedAt: Date,
    val ntpUpdatedAt: Date?
) : RequestBody {
    override fun toMap() = jsonMap()
}

/**
 * ntpTime is optional, so a close without network time still serialises, just without that key.
 */
internal data class CloseSessionRequestBody(
    val id: UUID,
    val deviceTime: Date,
    val ntpTime: Date?
) : RequestBody {
    override fun toMap() = jsonMap()
}

/**
 * One body carries any number of events, all under the same device and session.
 */
internal data class EventTrackRequestBody(
    val deviceId: UUID,
    val sessionId: UUID,
    val events: List<EventTracking>
) : RequestBody {
    override fun toMap() = jsonMap()
}

/**
 * One event as it is sent, with its local time and its optional NTP time.
 */
internal data class EventTracking(
    val eventId: UUID,
    val externalId: String?,
    val type: String,
    val revision: Int,
    val dimensions: Map<String, Any>,
    val localTimestamp: Date,
    val ntpLocalTimestamp: Date?
)

/**
 * An event waiting in the buffer, with the device and session it was tracked under.
 */
internal data class EventTrackingWrapper(
    val deviceId: UUID,
    val sessionId: UUID,
    val event: EventTracking
)
