/*
 * Keeps the stored device record in step with the running device and reports changes to the
 * analytics server. create gathers system and app data into a Device, stores it, opens a session
 * and queues an essential create request; refresh gathers the data again and calls update only
 * when it differs, and update stores it and queues an update request. onCreate and onUpdate
 * subscribers receive devices through conflated channels, so a slow subscriber sees only the
 * newest device. Every request carries both the local clock time and the NTP time, and the NTP
 * time may be null.
 */
package com.drabeza.faster.sdk.analytics.service

import android.content.Context
import android.os.Build
import com.drabeza.faster.sdk.Faster
import com.drabeza.faster.sdk.services.cloud.CloudService
import com.drabeza.faster.sdk.services.lifecycle.LifecycleService
import com.drabeza.faster.sdk.analytics.model.Device
import com.drabeza.faster.sdk.analytics.model.DeviceData
import com.drabeza.faster.sdk.analytics.model.Session
import com.drabeza.faster.sdk.analytics.model.requests.CreateDeviceRequestBody
import com.drabeza.faster.sdk.services.http.FasterAnalyticsServerAPI
import com.drabeza.faster.sdk.analytics.model.requests.UpdateDeviceRequestBody
import com.drabeza.faster.sdk.analytics.persistence.DeviceStore
import com.drabeza.faster.sdk.services.queue.PersistentRequestQueue
import com.drabeza.faster.sdk.extensions.advertisingId
import com.drabeza.faster.sdk.extensions.androidId
import com.drabeza.faster.sdk.extensions.getCarrier
import com.drabeza.faster.sdk.extensions.getVersionCode
import com.drabeza.faster.sdk.extensions.packageInfo
import com.drabeza.faster.sdk.extensions.subscribe
import com.drabeza.faster.sdk.extensions.systemLanguage
import com.drabeza.faster.sdk.extensions.systemTimezone
import com.drabeza.faster.sdk.analytics.model.requests.Request
import com.drabeza.faster.sdk.analytics.model.requests.RequestPriority
import com.drabeza.faster.sdk.services.ntp.NtpService
import com.drabeza.faster.sdk.util.DispatcherProvider
import java.time.Clock
import java.util.Date
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

internal class DeviceService(
    private val lifecycleService: LifecycleService,
    private val context: Context,
    private val deviceStore: DeviceStore,
    private val sessionService: SessionService,
    private val cloudService: CloudService,
    private val ntpService: NtpService,
    private val queue: PersistentRequestQueue,
    private val dispatcherProvider: DispatcherProvider,
    private val clock: Clock = Clock.systemDefaultZone()
) {

    /**
     * A conflated channel holds at most one unread device, and a newer device replaces an unread
     * one, so sending never waits on subscribers.
     */
    private val onCreateChannel = Channel<Device>(Channel.CONFLATED)
    private val onUpdateChannel = Channel<Device>(Channel.CONFLATED)

    fun create(trackInstall: Boolean): Device {
        val device = newInstance()
        deviceStore.data = DeviceData(device)
        // The notification is sent from a coroutine on the SDK scope, so create does not wait for
        // it; the device is already stored by the time subscribers run.
        Faster.fasterScope.launch { onCreateChannel.send(device) }
        // The session is opened after the device is stored, and its id, user id, geo point and
        // properties go into the create request body.
        val session = sessionService.create(true)
        // The request records whether the app was in the background when the device was created.
        queue.add(buildCreateDeviceRequest(
            device, session,
            trackInstall, lifecycleService.isInBackground,
            Date(clock.millis()),
            ntpService.now()
        ))
        return device
    }

    /**
     * Returns false without doing anything when no device data has been stored yet.
     */
    fun refresh(): Boolean {
        val id = deviceStore.id
        val newInstall = deviceStore.isNewInstall
        val data = deviceStore.data ?: return false
        // Push token and properties are not gathered from the system, so they are copied from the
        // stored data and never count as a change on their own.
        val newData = collectDeviceData().copy(pushToken = data.pushToken, properties = data.properties)
        // For example, after an app upgrade appVersion differs, so an update is queued and true is
        // returned; if nothing changed, nothing is queued.
        if (data != newData) {
            update(Device(id, newData, newInstall))
            return true
        }
        return false
    }

    /**
     * Returns null when no device is stored; otherwise the block may replace the device, but if it
     * returns null or is absent, the stored device is returned.
     */
    fun get(block: ((Device) -> Device?)? = null): Device? = deviceStore.device?.let { device ->
        block?.invoke(device) ?: device
    }

    fun update(device: Device) {
        val data = DeviceData(device)
        // Storing and queuing only on a real change keeps repeated calls with the same data from
        // sending duplicate update requests.
        if (data != deviceStore.data) {
            deviceStore.data = data
            // offer does not suspend, so update can be called from plain code; on a conflated
            // channel it replaces any unread device.
            onUpdateChannel.offer(device)
            queue.add(buildUpdateDeviceRequest(device, Date(clock.millis()), ntpService.now()))
        }
    }

    /**
     * Subscriber blocks run on the dispatcher supplied for subscribers, not on the caller's
     * thread.
     */
    fun onCreate(block: (Device) -> Unit) = onCreateChannel.subscribe(block, dispatcherProvider.subscriberDispatcher())
    fun onUpdate(block: (Device) -> Unit) = onUpdateChannel.subscribe(block, dispatcherProvider.subscriberDispatcher())

    private fun newInstance(): Device {
        return Device(deviceStore.id, collectDeviceData(), deviceStore.isNewInstall)
    }

    /**
     * runBlocking holds the calling thread until the cloud id is fetched, so create and refresh
     * both wait for it.
     */
    private fun collectDeviceData() = DeviceData(
        platform = "ANDROID",
        system = "ANDROID_OS",
        systemVersion = Build.VERSION.RELEASE,
        manufacturer = Build.MANUFACTURER,
        deviceModel = Build.MODEL,
        appVersion = packageInfo(context).versionName,
        appVersionCode = getVersionCode(context),
        sdkVersion = "0.2.118-AFTERVERSE-1",
        vendorId = androidId(context),
        advertisingId = advertisingId(context),
        cloudId = runBlocking { cloudService.getCloudId() },
        carrierId = getCarrier(context),
        timezone = systemTimezone(),
        language = systemLanguage()
    )

    private fun buildCreateDeviceRequest(
        device: Device,
        session: Session,
        trackInstall: Boolean,
        createdInBackground: Boolean,
        localTimestamp: Date,
        ntpLocalTimestamp: Date?
    ) = Request(
        method = FasterAnalyticsServerAPI.CREATE_DEVICE_METHOD,
        path = "v3/device",
        body = CreateDeviceRequestBody(
            deviceId = device.id,
            sessionId = session.id,
            userId = session.userId,
            trackInstall = trackInstall,
            platform = device.platform,
            system = device.system,
            systemVersion = device.systemVersion,
            manufacturer = device.manufacturer,
            deviceModel = device.deviceModel,
            appVersion = device.appVersion,
            sdkVersion = device.sdkVersion,
            vendorId = device.vendorId,
            advertisingId = device.advertisingId,
            pushToken = device.pushToken,
            cloudId = device.cloudId,
            carrierId = device.carrierId,
            timezone = device.timezone,
            language = device.language,
            geoPoint = session.geoPoint,
            deviceProperties = device.properties,
            sessionProperties = session.properties,
            createdInBackground = createdInBackground,
            localTimestamp = localTimestamp,
            ntpLocalTimestamp = ntpLocalTimestamp
        ).toMap(),
        priority = RequestPriority.ESSENTIAL
    )

    /**
     * Only the fields that can change after creation are sent; platform, manufacturer and model
     * are left out, and the device id is put into the path.
     */
    private fun buildUpdateDeviceRequest(
        device: Device,
        localTimestamp: Date,
        ntpLocalTimestamp: Date?
    ) = Request(
        method = FasterAnalyticsServerAPI.UPDATE_DEVICE_METHOD,
        path = "v3/device/{id}".replace("{id}", device.id.toString()),
        priority = RequestPriority.ESSENTIAL,
        body = UpdateDeviceRequestBody(
            deviceId = device.id,
            systemVersion = device.systemVersion,
            appVersion = device.appVersion,
            sdkVersion = device.sdkVersion,
            pushToken = device.pushToken,
            cloudId = device.cloudId,
            carrierId = device.carrierId,
            timezone = device.timezone,
            language = device.language,
            properties = device.properties,
            localTimestamp = localTimestamp,
            ntpLocalTimestamp = ntpLocalTimestamp
        ).toMap()
    )

}
