/*
 * Removes the application_key metadata before launch and checks that a start then fails with a
 * message. The failure leaves FasterPlugin.faster null and leaves the device info that Unity reads
 * empty.
 */
package com.drabeza.playkids.faster

import com.drabeza.faster.sdk.Faster
import com.drabeza.faster.sdk.FasterListener
import com.drabeza.playkids.idleUntil
import com.drabeza.playkids.launchApp
import java.util.logging.Level
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FasterStartFailureTest {

    @Test
    fun startWithoutApplicationKeyFails() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData.remove("application_key")
        val activity = launchApp().get()

        FasterPlugin.start(activity)
        var failure: Throwable? = null
        // A direct start with its own listener captures the failure for the assertions.
        Faster.configure().start(activity, false, Level.OFF, object : FasterListener {
            override fun onStart(faster: Faster) = Unit
            override fun onFailure(throwable: Throwable) {
                failure = throwable
            }
        })
        // The failure arrives asynchronously, so the main looper runs until onFailure sets it.
        idleUntil { failure != null }

        assertEquals("Application key is required", failure!!.message)
        assertNull(FasterPlugin.faster)
        assertEquals("", FasterDeviceInfoExtractorPluginUnityInterface.GetDeviceModel())
    }
}
