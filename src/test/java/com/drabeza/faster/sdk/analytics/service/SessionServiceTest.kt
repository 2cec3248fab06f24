package com.drabeza.faster.sdk.analytics.service

import com.drabeza.faster.sdk.analytics.model.Device
import com.drabeza.faster.sdk.analytics.model.DeviceData
import com.drabeza.faster.sdk.analytics.model.requests.Request
import com.drabeza.faster.sdk.analytics.persistence.SessionStore
import com.drabeza.faster.sdk.services.lifecycle.LifecycleService
import com.drabeza.faster.sdk.services.ntp.NtpService
import com.drabeza.faster.sdk.services.queue.PersistentRequestQueue
import com.drabeza.faster.sdk.services.queue.RequestQueueDbService
import com.drabeza.faster.sdk.services.storage.SharedPreferencesService
import com.drabeza.faster.sdk.services.storage.StorageService
import com.drabeza.faster.sdk.util.DateFormat
import com.drabeza.faster.sdk.util.DispatcherProvider
import com.drabeza.playkids.drainQueue
import com.drabeza.playkids.startProcess
import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionServiceTest {

    private class TestClock(var millis: Long) : Clock() {
        override fun millis() = millis
        override fun instant(): Instant = Instant.ofEpochMilli(millis)
        override fun getZone(): ZoneId = ZoneId.of("UTC")
        override fun withZone(zone: ZoneId?) = this
    }

    private val context = RuntimeEnvironment.getApplication()
    private val clock = TestClock(1_000_000)
    private val storage = SharedPreferencesService(context, "session_test")
    private val queue = PersistentRequestQueue(
        StorageService.getInstance(context), AnalyticsService.moshi, RequestQueueDbService.getInstance(context, AnalyticsService.moshi)
    )
    private val lifecycle = startProcess().let { LifecycleService() }
    private val sessions = SessionService(
        lifecycle,
        SessionStore(storage, AnalyticsService.moshi),
        queue,
        SessionClock(storage, 60_000, object : NtpService { override fun now() = null }, clock),
        DispatcherProvider()
    )
    private val device = Device(
        UUID.randomUUID(),
        DeviceData("ANDROID", "ANDROID_OS", "15", "m", "d", "1.0", 1, "sdk", null, null, null, null, "UTC", "en"),
        true
    )

    @Test
    fun sessionsExpireCloseAndResetByTheirRules() {
        // Created in the background, app still in the background: a valid session stays
        val first = sessions.create()
        sessions.refresh()
        assertEquals(first, sessions.get())

        // Back in the foreground, a session created in the background is replaced
        lifecycle.onEnterForeground()
        sessions.refresh()
        val second = sessions.get()!!
        assertNotEquals(first.id, second.id)
        assertFalse(second.createdInBackground)
        assertEquals(emptyList<Request>(), drainQueue()) // neither was pushed

        // Pushing queues the session's creation once
        sessions.push(device)
        sessions.push(device)
        assertEquals(listOf("v3/session"), drainQueue().map { it.path })

        // In the foreground each refresh is a checkpoint, so activity keeps the session alive
        clock.millis += 50_000
        sessions.refresh()
        clock.millis += 50_000
        sessions.refresh()
        assertEquals(second.id, sessions.get()!!.id)

        // Expired in the background: closed at its last checkpoint, and the close is sent
        val checkpoint = clock.millis
        lifecycle.onEnterBackground()
        clock.millis += 61_000
        sessions.refresh()
        val close = drainQueue().single()
        assertEquals("v3/session/${second.id}/close", close.path)
        assertEquals(DateFormat.formatter().format(checkpoint), close.body!!["deviceTime"])

        // Expired in the foreground: the session is reset to a new, not yet pushed one
        lifecycle.onEnterForeground()
        sessions.refresh()
        val third = sessions.get()!!
        assertNotEquals(second.id, third.id)
        assertFalse(third.remotelyPersisted)
        assertTrue(drainQueue().isEmpty()) // the closed session is not closed twice
    }
}
