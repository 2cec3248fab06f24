package com.drabeza.playkids.example

import analyticsserver.AnalyticsServer
import com.drabeza.playkids.faster.FasterDeviceInfoExtractorPluginUnityInterface as DeviceInfo
import com.drabeza.playkids.faster.FasterPlugin
import com.drabeza.playkids.idleUntil
import com.drabeza.playkids.launchApp
import com.drabeza.playkids.voxel.plugins.AppsFlyerEventsPlugin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start. Robolectric does Android's part: it creates the application class from the
 * manifest and launches UnityPlayerActivity. This does the rest of the hosts' part: it serves the
 * analytics server's stand-in, then does what the game's Unity scripts do: starts AppsFlyer and
 * the analytics SDK, logs one event and reads the device info. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun start() {
        AnalyticsServer(443, "target/server.jks", "changeit").use { server ->
            val app = launchApp()
            val activity = app.get()
            println("Launched ${activity.javaClass.simpleName} in ${activity.application.javaClass.simpleName}")

            AppsFlyerEventsPlugin.start(activity.applicationContext)
            FasterPlugin.start(activity)
            idleUntil { FasterPlugin.faster != null }
            println("Analytics started")

            FasterPlugin.logEvent("level_completed", hashMapOf(
                "level" to """{"type":"Int","data":"4"}""",
                "stars" to """{"type":"Float","data":"2.5"}""",
                "perfect" to """{"type":"Bool","data":"true"}""",
                "world" to """{"type":"String","data":"forest"}"""
            ), 1)

            println("Device info for Unity:")
            println("  system=${DeviceInfo.GetSystem()} version=${DeviceInfo.GetSystemVersion()} " +
                "manufacturer=${DeviceInfo.GetManufacturer()} model=${DeviceInfo.GetDeviceModel()}")
            println("  sdk=${DeviceInfo.GetSdkVersion()} vendorId=${DeviceInfo.GetVendorId()} " +
                "advertisingId=${DeviceInfo.GetAdvertisingId()} pushToken=${DeviceInfo.GetPushToken()}")
            println("  cloudId=${DeviceInfo.GetCloudId()} carrier=${DeviceInfo.GetCarrierId()} " +
                "timeZone=${DeviceInfo.GetTimeZone()} language=${DeviceInfo.GetLanguage()} country=${DeviceInfo.GetCountry()}")

            // Pausing the app flushes the buffered events; the worker then delivers the queue
            app.pause()
            idleUntil(30_000) { server.events().isNotEmpty() }
            println("The analytics server received ${server.requests().size} request(s)")
        }
    }
}
