/*
 * Collects tracked events in a DispatchBuffer and turns each dispatched batch into low-priority
 * requests on the persistent queue, one request per device and session pair. register looks up the
 * stored device, moves its session forward through SessionService and stamps the event with local
 * and NTP time; events are dropped when no device is stored. The buffer is given this service as
 * its dispatch handler, so batches come back through handle. A default uncaught exception handler,
 * installed when the service is built, forces a dispatch before the crash is passed to the handler
 * that was there before.
 */
@file:JvmName("EventServiceKt")

package com.drabeza.faster.sdk.analytics.service

import com.drabeza.faster.sdk.services.lifecycle.LifecycleService
import com.drabeza.faster.sdk.util.Log as FasterAnalyticsLogger
import com.drabeza.faster.sdk.analytics.model.Event
import com.drabeza.faster.sdk.analytics.model.requests.EventTrackRequestBody
import com.drabeza.faster.sdk.analytics.model.requests.EventTracking
import com.drabeza.faster.sdk.analytics.model.requests.EventTrackingWrapper
import com.drabeza.faster.sdk.services.http.FasterAnalyticsServerAPI
import com.drabeza.faster.sdk.analytics.persistence.DeviceStore
import com.drabeza.faster.sdk.services.queue.PersistentRequestQueue
import com.drabeza.faster.sdk.util.Dispatch
import com.drabeza.faster.sdk.util.DispatchBuffer
import com.drabeza.faster.sdk.analytics.model.requests.Request
import com.drabeza.faster.sdk.analytics.model.requests.RequestPriority
import com.drabeza.faster.sdk.services.ntp.NtpService
import java.time.Clock
import java.util.Date
import java.util.UUID

internal class EventService(
    private val deviceStore: DeviceStore,
    private val sessionService: SessionService,
    private val ntpService: NtpService,
    private val queue: PersistentRequestQueue,
    lifecycleService: LifecycleService,
    private val clock: Clock = Clock.systemDefaultZone()
) : Dispatch<EventTrackingWrapper> {

    private val buffer = DispatchBuffer<EventTrackingWrapper>(
        lifecycleService = lifecycleService,
        dispatchHandler = this
    )

    init {
        dispatchEventsOnCrashing()
    }

    override fun handle(elements: List<EventTrackingWrapper>) {
        // For example, events A and B for device d1 in session s1 and event C for d1 in session s2
        // give two requests, so each body names exactly one device and one session.
        elements.groupBy { it.deviceId to it.sessionId }
            .map { groupedEvents -> groupedEvents.toRequestBody() }
            .forEach { requestBody -> addRequestToQueue(requestBody) }
    }

    fun register(event: Event) {
        val device = deviceStore.device
        // Without a stored device there is no id to send, so the event is silently dropped.
        if (device != null) {
            val session = sessionService.push(device)
            buffer.put(
                EventTrackingWrapper(
                    deviceId = device.id,
                    sessionId = session.id,
                    event = event.toEventTracking()
                )
            )
        }
    }

    private fun Map.Entry<Pair<UUID, UUID>, List<EventTrackingWrapper>>.toRequestBody(): Map<String, Any> {
        val (deviceId, sessionId) = idPair()
        return EventTrackRequestBody(
            deviceId = deviceId,
            sessionId = sessionId,
            events = events()
        ).toMap()
    }

    private fun addRequestToQueue(requestBody: Map<String, Any>) = queue.add(
        Request(
            method = FasterAnalyticsServerAPI.TRACK_EVENTS_METHOD,
            path = "v3/event",
            body = requestBody,
            priority = RequestPriority.LOW
        )
    )

    /**
     * The timestamps are taken when the event is registered, not when the buffer dispatches it, so
     * time spent in the buffer does not shift them.
     */
    private fun Event.toEventTracking() = EventTracking(
        eventId = id,
        externalId = externalId,
        type = type,
        revision = revision,
        dimensions = dimensions,
        localTimestamp = Date(clock.millis()),
        ntpLocalTimestamp = ntpService.now()
    )

    private fun dispatchEventsOnCrashing() {
        try {
            val previousDefaultHandler = Thread.getDefaultUncaughtExceptionHandler()
            // The new handler wraps the old one, so events buffered at crash time are handed to
            // the queue before the crash continues to the earlier handler.
            Thread.setDefaultUncaughtExceptionHandler { thread, exception ->
                FasterAnalyticsLogger.info("Dispatching events because app crashed")
                buffer.dispatch()
                previousDefaultHandler.uncaughtException(thread, exception)
            }
        } catch (exception: Exception) {
            FasterAnalyticsLogger.error("Error while setting default uncaught exception handler", exception)
        }
    }

}

/**
 * The key is the device id paired with the session id, in that order, as built in handle.
 */
internal fun Map.Entry<Pair<UUID, UUID>, List<EventTrackingWrapper>>.idPair() = this.key

internal fun Map.Entry<Pair<UUID, UUID>, List<EventTrackingWrapper>>.events() = this.value.map { it.event }
