/*
 * Drives RequestWorker against a scripted HttpClient. Each send takes the next status code from
 * codes and records the request's path in sent, so a test fixes the server's answers in advance
 * and then reads back what went out, in order. The queue is the SDK's persistent queue, read back
 * and emptied through drainQueue. The worker gets an NtpService that never knows the time and a
 * lifecycle created after startProcess.
 */
package com.drabeza.faster.sdk.analytics.worker.request

import com.drabeza.faster.sdk.analytics.model.requests.HttpMethod
import com.drabeza.faster.sdk.analytics.model.requests.Request
import com.drabeza.faster.sdk.analytics.model.requests.RequestPriority
import com.drabeza.faster.sdk.analytics.service.AnalyticsService
import com.drabeza.faster.sdk.services.http.HttpClient
import com.drabeza.faster.sdk.services.http.HttpResponse
import com.drabeza.faster.sdk.services.lifecycle.LifecycleService
import com.drabeza.faster.sdk.services.ntp.NtpService
import com.drabeza.faster.sdk.services.queue.PersistentRequestQueue
import com.drabeza.faster.sdk.services.queue.RequestQueueDbService
import com.drabeza.faster.sdk.services.storage.StorageService
import com.drabeza.playkids.drainQueue
import com.drabeza.playkids.startProcess
import java.time.Clock
import java.util.Date
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runBlockingTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RequestWorkerTest {

    private val context = RuntimeEnvironment.getApplication()
    private val queue = PersistentRequestQueue(
        StorageService.getInstance(context), AnalyticsService.moshi, RequestQueueDbService.getInstance(context, AnalyticsService.moshi)
    )
    /**
     * Codes are used up front first. A send with no code left makes removeFirst throw, so each
     * test queues exactly as many codes as it expects sends.
     */
    private val codes = ArrayDeque<Int>()
    private val sent = mutableListOf<String>()
    private val http = object : HttpClient {
        override fun health() = Unit
        override fun send(request: Request, baseUrl: String): HttpResponse {
            // The worker must have stamped sentAt into every body it sends, or the test fails
            // inside the send.
            assertTrue(request.body!!.containsKey("sentAt"))
            sent += request.path
            return HttpResponse(codes.removeFirst(), null)
        }
    }
    private val worker = RequestWorker(
        http, object : NtpService { override fun now() = null }, queue, context, startProcess().let { LifecycleService() }
    )

    private fun request(path: String, priority: RequestPriority = RequestPriority.NORMAL, createdAt: Date = Date()) =
        Request(HttpMethod.POST, path, mapOf("n" to 1), priority, createdAt)

    @Test
    fun statusCodesDecideWhatLeavesTheQueue() = runBlocking {
        // 2xx and 4xx but 403 end a request; anything else stops the drain and keeps it, in order
        listOf("a", "b", "c", "d", "e").forEach { queue.add(request(it)) }
        codes += listOf(201, 400, 404, 403)
        // a gets 201, b gets 400 and c gets 404, and all three are removed; d gets 403, which ends
        // the drain with FAILURE and keeps d and e.
        assertEquals(ExecutionState.FAILURE, worker.sendAllRequestFromQueue())
        codes += listOf(500)
        assertEquals(ExecutionState.FAILURE, worker.sendAllRequestFromQueue())
        // The second drain retries d, gets 500 and stops again, which is why d appears twice and e
        // is never sent.
        assertEquals(listOf("a", "b", "c", "d", "d"), sent)
        // drainQueue also empties the queue, so the expiry case starts from nothing.
        assertEquals(listOf("d", "e"), drainQueue().map { it.path })

        // An expired request is dropped unsent
        val expired = Date(Clock.systemDefaultZone().millis() - RequestPriority.LOW.ttlInMillis - 1_000)
        // old was created one second past LOW's time to live, so the worker drops it without
        // sending. Only new uses the single 200, and the queue ends empty.
        queue.add(request("old", RequestPriority.LOW, expired))
        queue.add(request("new", RequestPriority.LOW))
        codes += listOf(200)
        assertEquals(ExecutionState.SUCCESS, worker.sendAllRequestFromQueue())
        assertEquals("new", sent.last())
        assertEquals(0, queue.size())
    }

    @Test
    fun failureBacksOffTwiceAsLong() = runBlockingTest {
        // Under runBlockingTest the wait runs on virtual time: the worker waits 10 seconds and
        // returns the next wait, doubled to 20 seconds.
        assertEquals(20_000L, worker.exponentiallyBackOff())
        assertEquals(10_000L, currentTime)
    }
}
