/*
 * Starts the SDK with no activity against a local AnalyticsServer, then runs the scheduled
 * RequestJobService by hand. This shows that the job on its own delivers what was queued.
 */
package com.drabeza.faster.sdk.services.request

import analyticsserver.AnalyticsServer
import android.app.job.JobScheduler
import com.drabeza.playkids.faster.FasterPlugin
import com.drabeza.playkids.idleUntil
import com.drabeza.playkids.startProcess
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RequestJobServiceTest {

    @Test
    fun scheduledJobDrainsTheQueueInTheBackground() {
        AnalyticsServer(443, "target/server.jks", "changeit").use { server ->
            // Started with no activity, the app stays in the background and its worker idle
            startProcess()
            FasterPlugin.start(RuntimeEnvironment.getApplication())
            idleUntil { FasterPlugin.faster != null }
            // Starting schedules exactly one pending job, and that job targets RequestJobService.
            val job = RuntimeEnvironment.getApplication().getSystemService(JobScheduler::class.java)!!.allPendingJobs.single()
            assertEquals(RequestJobService::class.java.name, job.service.className)
            // Nothing has reached the server yet, since the background worker has not sent.
            assertEquals(emptyMap<String, Any>(), server.devices())

            val service = Robolectric.setupService(RequestJobService::class.java)
            service.onStartJob(null)
            idleUntil { shadowOf(service).isJobFinished }

            // The job finished without asking to be rescheduled, and the stored device's creation
            // reached the server under its id.
            assertFalse(shadowOf(service).isRescheduleNeeded)
            assertEquals(listOf(FasterPlugin.faster!!.analytics.device.get()!!.id.toString()), server.devices().keys.toList())
        }
    }
}
