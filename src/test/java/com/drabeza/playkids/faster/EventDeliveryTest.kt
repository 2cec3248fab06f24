/*
 * Logs one event from Unity-style typed parameters in a launched app and reads it back from a
 * local AnalyticsServer. It checks the event's type, revision, device id and decoded dimensions.
 */
package com.drabeza.playkids.faster

import analyticsserver.AnalyticsServer
import com.drabeza.playkids.idleUntil
import com.drabeza.playkids.launchApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventDeliveryTest {

    @Test
    fun loggedEventReachesTheServerWithTypedDimensions() {
        AnalyticsServer(443, "target/server.jks", "changeit").use { server ->
            val app = launchApp()
            FasterPlugin.start(app.get())
            idleUntil { FasterPlugin.faster != null }
            val device = FasterPlugin.faster!!.analytics.device.get()!!

            // Each value is a JSON object of type and data text, and the last argument becomes the
            // event's revision.
            FasterPlugin.logEvent("level_completed", hashMapOf(
                "level" to """{"type":"Int","data":"4"}""",
                "perfect" to """{"type":"Bool","data":"true"}""",
                "world" to """{"type":"String","data":"forest"}""",
                "combo" to """{"type":"Long","data":"9"}"""
            ), 3)
            app.pause() // the buffer is flushed on pause
            // Delivery is asynchronous, so the looper runs for up to 30 seconds until the server
            // holds an event.
            idleUntil(30_000) { server.events().isNotEmpty() }

            // The server reads only signed, gzipped bodies
            val event = server.events().values.single()
            assertEquals("level_completed", event["type"].asString)
            assertEquals(3, event["revision"].asInt)
            assertEquals(device.id.toString(), event["deviceId"].asString)
            val dimensions = event["dimensions"].asJsonObject
            assertEquals(4, dimensions["level"].asInt)
            assertEquals(true, dimensions["perfect"].asBoolean)
            assertEquals("forest", dimensions["world"].asString)
            // Long is not one of the decoded types, so its raw JSON text arrives as a string.
            assertEquals("""{"type":"Long","data":"9"}""", dimensions["combo"].asString)
            assertEquals(listOf(device.id.toString()), server.devices().keys.toList())
        }
    }
}
