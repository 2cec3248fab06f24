package com.drabeza.faster.sdk.analytics.persistence

import com.drabeza.faster.sdk.analytics.model.Device
import com.drabeza.faster.sdk.analytics.model.DeviceData
import com.drabeza.faster.sdk.services.storage.Storage
import com.squareup.moshi.Moshi
import java.util.UUID

/**
 * The device's id and data, kept in the SDK's storage across runs. The id is made on the first
 * run, which is then a new install.
 */
internal class DeviceStore(private val storage: Storage<String>, moshi: Moshi) {

    companion object {
        const val DEVICE_ID = "faster_device_id"
        const val DEVICE_DATA = "faster_device_data"
    }

    private val adapter = moshi.adapter(DeviceData::class.java)

    private val storedId = storage.get(DEVICE_ID)

    val isNewInstall: Boolean = storedId == null

    val id: UUID = storedId?.let(UUID::fromString) ?: UUID.randomUUID().also { storage.put(DEVICE_ID, it.toString()) }

    var data: DeviceData?
        get() = storage.get(DEVICE_DATA)?.let(adapter::fromJson)
        set(value) = if (value == null) storage.remove(DEVICE_DATA) else storage.put(DEVICE_DATA, adapter.toJson(value))

    val device: Device? get() = data?.let { Device(id, it, isNewInstall) }
}
