/*
 * Drains a persistent queue of analytics requests to the server in a background coroutine loop.
 * One shared worker comes from getInstance. Calling start launches the loop when the app is in the
 * foreground, and it also registers for later ON_START events. Each pass checks connectivity, then
 * sends queued rows one at a time under a mutex, stamping each body with send times first. Expired
 * rows are dropped, and rows are removed only when their response code ends them. A failed pass
 * waits for a growing backoff delay, and a successful pass resets that delay.
 */
package com.drabeza.faster.sdk.analytics.worker.request

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.drabeza.faster.sdk.FasterCoroutines
import com.drabeza.faster.sdk.Faster
import com.drabeza.faster.sdk.services.lifecycle.LifecycleService
import com.drabeza.faster.sdk.util.Log as FasterAnalyticsLogger
import com.drabeza.faster.sdk.services.queue.PersistentRequestQueue
import com.drabeza.faster.sdk.services.queue.RequestRow
import com.drabeza.faster.sdk.extensions.hasNetworkConnectivity
import com.drabeza.faster.sdk.services.http.HttpResponse
import com.drabeza.faster.sdk.services.http.HttpClient
import com.drabeza.faster.sdk.services.http.FasterAnalyticsServerAPI
import com.drabeza.faster.sdk.analytics.model.requests.Request
import com.drabeza.faster.sdk.services.ntp.NtpService
import com.drabeza.faster.sdk.util.DispatcherProvider
import com.drabeza.faster.sdk.util.filterNotNullValues
import java.io.IOException
import java.time.Clock
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class RequestWorker internal constructor(
    private val httpClient: HttpClient,
    private val ntpService: NtpService,
    private val queue: PersistentRequestQueue,
    private val context: Context,
    private val lifecycleService: LifecycleService,
    private val scope: CoroutineScope = Faster.fasterScope,
    private val dispatcherProvider: DispatcherProvider = FasterCoroutines().dispatcherProvider,
    private val lockOwner: Any? = null,
    private val clock: Clock = Clock.systemDefaultZone()
) : LifecycleObserver {

    companion object {
        private var instance : RequestWorker? = null

        /**
         * Synchronized so that concurrent first calls build only one worker; once the instance
         * exists, the arguments of later calls are ignored.
         */
        @Synchronized
        internal fun getInstance(context: Context,
                        persistentRequestQueue: PersistentRequestQueue,
                        lifecycleService: LifecycleService,
                        ntpService: NtpService,
                        okHttpClient: HttpClient
        ) : RequestWorker {
            if(instance == null) {
                instance = RequestWorker(
                    okHttpClient,
                    ntpService,
                    persistentRequestQueue,
                    context,
                    lifecycleService
                )
            }
            return instance!!
        }

        private const val REQUEST_LOOP_DELAY_MILLIS = 1L * 1000L // 1 sec
        private const val AWAIT_CONNECTIVITY_MILLIS = REQUEST_LOOP_DELAY_MILLIS * 45L // 45 sec
        private const val REQUEST_FALLBACK_DELAY_FACTOR = 2.0
        private const val REQUEST_FALLBACK_DELAY_MILLIS = REQUEST_LOOP_DELAY_MILLIS * 10L // 10 sec
        /**
         * The backoff doubles per failed pass: 10 s, 20 s, 40 s, 80 s, 160 s, then 320 s is capped
         * to 300 s and stays there.
         */
        private const val MAX_REQUEST_FALLBACK_DELAY_MILLIS = REQUEST_LOOP_DELAY_MILLIS * 5 * 60L // 5 minutes
    }

    var job: Job? = null
    private val mutex = Mutex()
    /**
     * This is the delay waited by the next failed pass, and the loop resets it to 10 s after a
     * pass that empties the queue.
     */
    private var currentDelay = REQUEST_FALLBACK_DELAY_MILLIS

    init {
        FasterAnalyticsLogger.config("Worker loaded: Request")
    }

    fun start() {
        if (lifecycleService.isInForeground()) {
            startImmediate()
        }
        // The observer lets each later ON_START call startImmediate, which returns at once while a
        // job exists.
        lifecycleService.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onEnterForeground() {
        startImmediate()
    }

    /**
     * True when no job was launched or when the launched job is no longer active.
     */
    fun isStopped() = job?.isActive?.not() ?: true

    private fun startImmediate() {
        if (job != null) {
            return
        }
        job = scope.launch(dispatcherProvider.analyticsDispatcher()) {
            FasterAnalyticsLogger.config("Worker started: Request")
            while (this.isActive) {
                if (context.hasNetworkConnectivity()) {
                    // A failed pass already suspends inside exponentiallyBackOff, so the next pass
                    // starts about currentDelay plus one second later.
                    currentDelay = when (sendAllRequestFromQueue()) {
                        ExecutionState.SUCCESS -> REQUEST_FALLBACK_DELAY_MILLIS
                        ExecutionState.FAILURE -> exponentiallyBackOff()
                    }
                } else {
                    // Without a network, connectivity is rechecked about every 46 s: this wait
                    // plus the one-second delay below.
                    delay(AWAIT_CONNECTIVITY_MILLIS)
                }
                delay(REQUEST_LOOP_DELAY_MILLIS)
            }
        }
    }

    suspend fun sendAllRequestFromQueue(): ExecutionState {
        // The mutex stops the loop and any direct caller of this public method from sending the
        // same rows at once; lockOwner is passed to both lock and unlock.
        mutex.lock(lockOwner)
        try {
            while (queue.size() > 0) {
                val row = queue.get() ?: continue
                val request: Request = row.request
                if (isExpired(request)) {
                    FasterAnalyticsLogger.warn("Request has expired: $request")
                    queue.remove(row)
                    continue
                }
                FasterAnalyticsLogger.debug("Trying to send request: $request")

                // The return statements inside the inline onSuccess and onFailure blocks leave the
                // whole method. So the first failing row ends the pass and stays queued, and the
                // finally block still releases the mutex.
                runCatching {
                    sendRequest(request).also(::logResponse)
                }.onSuccess { response ->
                    if (!completeSuccessfulRequests(response, row)) {
                        return ExecutionState.FAILURE
                    }
                }.onFailure { cause ->
                    FasterAnalyticsLogger.warn("Failed to send request: ${cause.message}", cause)
                    return ExecutionState.FAILURE
                }
            }
            return ExecutionState.SUCCESS
        } finally {
            mutex.unlock(lockOwner)
        }
    }

    @Throws(IOException::class)
    private fun sendRequest(request: Request): HttpResponse {
        // Timestamps are added at each attempt, so a retried request carries the time of its
        // latest send; a request with no body is sent without them.
        val body = request.body?.let(::addAvailableTimestamps)
        return httpClient.send(
            request.copy(body = body),
            FasterAnalyticsServerAPI.BASE_URL
        )
    }

    internal suspend fun exponentiallyBackOff(): Long {
        delay(currentDelay)
        return (currentDelay * REQUEST_FALLBACK_DELAY_FACTOR)
            .toLong()
            .coerceAtMost(MAX_REQUEST_FALLBACK_DELAY_MILLIS)
    }

    internal suspend fun completeSuccessfulRequests(
        response: HttpResponse,
        requestRow: RequestRow
    ): Boolean {
        // Only these status codes end the request; anything else is retried
        if (response.code !in 200..299 && response.code !in 400..402 && response.code !in 404..499) {
            // For example, a 403 or a 503 reaches this return, which keeps the row queued and
            // makes the pass report FAILURE.
            return false
        }
        // Removal covers 2xx and the listed 4xx codes, so a rejected request such as a 400 is
        // dropped rather than retried.
        queue.remove(requestRow)
        return true
    }

    private fun logResponse(response: HttpResponse) {
        FasterAnalyticsLogger.debug("Request returned with status code ${response.code}")
        if (!response.body.isNullOrEmpty()) {
            FasterAnalyticsLogger.debug("Response body: ${response.body}")
        }
    }

    /**
     * The plus operator lets later keys win, so these entries replace any sentAt or ntpSentAt
     * already in the body; filterNotNullValues leaves out ntpSentAt when ntpService.now() gives
     * null.
     */
    private fun addAvailableTimestamps(map: Map<String, Any>) = map +
            (mapOf("sentAt" to Date(clock.millis())) + mapOf("ntpSentAt" to ntpService.now())).filterNotNullValues()

    private fun isExpired(request: Request): Boolean {
        // Example: createdAt 1000 ms with a 500 ms TTL expires once the clock passes 1500 ms.
        return request.createdAt.time + request.priority.ttlInMillis < clock.millis()
    }
}
