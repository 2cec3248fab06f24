/*
 * Models the device in two layers. DeviceData holds the collected fields, and Device adds the
 * stored id and whether this run is a new install, exposing each field through a getter that reads
 * data.
 */
package com.drabeza.faster.sdk.analytics.model

import java.util.UUID

/**
 * What the SDK collects of the device: a [Device] without its id.
 */
data class DeviceData(
    val platform: String,
    val system: String,
    val systemVersion: String?,
    val manufacturer: String?,
    val deviceModel: String?,
    val appVersion: String?,
    val appVersionCode: Int?,
    val sdkVersion: String,
    val vendorId: String?,
    val advertisingId: String?,
    val cloudId: String?,
    val carrierId: String?,
    val timezone: String?,
    val language: String?,
    val pushToken: String? = null,
    val properties: Map<String, Any>? = null
)

/**
 * A function shaped like a constructor that unwraps a Device back into its DeviceData, so internal
 * code can write DeviceData(device).
 */
internal fun DeviceData(device: Device) = device.data

/**
 * As a data class, two Devices are equal only when id, data and isNewInstall all match.
 */
data class Device(val id: UUID, internal val data: DeviceData, val isNewInstall: Boolean) {
    val platform get() = data.platform
    val system get() = data.system
    val systemVersion get() = data.systemVersion
    val manufacturer get() = data.manufacturer
    val deviceModel get() = data.deviceModel
    val appVersion get() = data.appVersion
    /**
     * buildNumber is appVersionCode under another name.
     */
    val buildNumber get() = data.appVersionCode
    val sdkVersion get() = data.sdkVersion
    val vendorId get() = data.vendorId
    val advertisingId get() = data.advertisingId
    val pushToken get() = data.pushToken
    val cloudId get() = data.cloudId
    val carrierId get() = data.carrierId
    val timezone get() = data.timezone
    val language get() = data.language
    val properties get() = data.properties
}
