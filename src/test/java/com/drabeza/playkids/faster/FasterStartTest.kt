/*
 * Starts the SDK twice through FasterPlugin in launched apps. The first start must create and
 * queue a device carrying its session, expose the stored device to Unity and pass the device and
 * session ids to AppsFlyer. The second start, with a new time zone, must queue only an update.
 * start clears FasterPlugin.faster first, so idleUntil waits for the new start rather than seeing
 * the previous one.
 */
package com.drabeza.playkids.faster

import com.appsflyer.AppsFlyerProperties
import com.drabeza.playkids.faster.FasterDeviceInfoExtractorPluginUnityInterface as DeviceInfo
import com.drabeza.playkids.drainQueue
import com.drabeza.playkids.idleUntil
import com.drabeza.playkids.launchApp
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FasterStartTest {

    private fun start() {
        FasterPlugin.faster = null
        FasterPlugin.start(launchApp().get())
        idleUntil { FasterPlugin.faster != null }
    }

    @Test
    fun startCreatesTheDeviceThenRefreshesItAndTakesTheUserId() {
        // Before any start, the device info Unity reads is empty.
        assertEquals("", DeviceInfo.GetSystem())
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Lisbon"))
        start()

        // The device info that Unity reads is the stored device
        val device = FasterPlugin.faster!!.analytics.device.get()!!
        val session = FasterPlugin.faster!!.analytics.session.get()!!
        assertEquals("ANDROID_OS", DeviceInfo.GetSystem())
        assertEquals("15", DeviceInfo.GetSystemVersion())
        assertEquals("Europe/Lisbon", DeviceInfo.GetTimeZone())
        assertEquals(device.cloudId, DeviceInfo.GetCloudId())
        assertNotNull(device.cloudId)
        assertEquals("en-US", DeviceInfo.GetLanguage())
        assertEquals("US", DeviceInfo.GetCountry())
        // AppsFlyer's user id joins the device and session ids as semicolon-separated key=value
        // pairs.
        assertEquals(
            "fstr_device_id=${device.id};fstr_session_id=${session.id}",
            AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID)
        )

        // The first run queues the device's creation, carrying its session
        val created = drainQueue().single()
        assertEquals("v3/device", created.path)
        assertEquals(device.id.toString(), created.body!!["deviceId"])
        assertEquals(session.id.toString(), created.body!!["sessionId"])
        assertEquals(true, created.body!!["trackInstall"])

        // The user id reaches the stored session and, the session being pushed, the server
        FasterPlugin.setUserId("player-7")
        assertEquals("player-7", FasterPlugin.faster!!.analytics.session.get()!!.userId)
        // Exactly one request follows setUserId: a session update addressed by the session's id.
        val update = drainQueue().single()
        assertEquals("v3/session/${session.id}", update.path)
        assertEquals("player-7", update.body!!["userId"])

        // A later start refreshes the stored device: only what changed is sent, as an update
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        start()
        // The device keeps its id across starts, and the update body carries the changed time
        // zone.
        assertEquals(device.id, FasterPlugin.faster!!.analytics.device.get()!!.id)
        assertEquals("Asia/Tokyo", DeviceInfo.GetTimeZone())
        val refreshed = drainQueue().single()
        assertEquals("v3/device/${device.id}", refreshed.path)
        assertEquals("Asia/Tokyo", refreshed.body!!["timezone"])
    }
}
