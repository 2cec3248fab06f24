/*
 * Runs one send of the request queue on fasterScope. execute reuses the worker that a started SDK
 * gave the lifecycle service, or builds a queue and a worker from storage when none is set, and
 * then reports the resulting state to the callback. stop cancels the job. Set onFinish before
 * execute, since the callback is read when the send ends.
 */
package com.drabeza.faster.sdk.analytics.worker.request

import android.content.Context
import com.drabeza.faster.sdk.Faster
import com.drabeza.faster.sdk.analytics.service.AnalyticsService
import com.drabeza.faster.sdk.services.http.OkHttpClient
import com.drabeza.faster.sdk.services.lifecycle.LifecycleService
import com.drabeza.faster.sdk.services.ntp.TrueTimeNtpService
import com.drabeza.faster.sdk.services.queue.PersistentRequestQueue
import com.drabeza.faster.sdk.services.queue.RequestQueueDbService
import com.drabeza.faster.sdk.services.storage.StorageService
import com.drabeza.faster.sdk.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sends the queued requests once, in the background, through the [RequestWorker], and reports
 * how that went to [onFinish].
 */
internal class RequestAsyncTask(context: Context) {

    /**
     * Keeps the application context, so a task kept alive by its job holds no Activity.
     */
    private val context = context.applicationContext
    private var onFinish: ((ExecutionState) -> Unit)? = null
    private var job: Job? = null

    fun onFinish(block: (ExecutionState) -> Unit) {
        onFinish = block
    }

    fun execute() {
        // Each execute replaces job, so stop cancels only the latest send.
        job = Faster.fasterScope.launch {
            val state = try {
                // LifecycleService.getInstance is taken on the main thread, as Faster's build does
                // too.
                val lifecycleService = withContext(Dispatchers.Main) { LifecycleService.getInstance() }
                // The worker of a started SDK, or, in a process that only runs this job, a new one
                val worker = lifecycleService.requestWorker ?: AnalyticsService.moshi.let { moshi ->
                    val queue = PersistentRequestQueue(
                        StorageService.getInstance(context), moshi, RequestQueueDbService.getInstance(context, moshi)
                    )
                    RequestWorker.getInstance(
                        context, queue, lifecycleService, TrueTimeNtpService.getInstance(), OkHttpClient.getInstance(context)
                    )
                }
                // The state it returns becomes the task's state; any Exception on the way becomes
                // FAILURE instead.
                worker.sendAllRequestFromQueue()
            } catch (e: Exception) {
                Log.error("Failed to send the queued requests", e)
                ExecutionState.FAILURE
            }
            // A stopped task reports nothing
            if (isActive) onFinish?.invoke(state)
        }
    }

    /**
     * Cancelling before the send ends keeps onFinish from being called; cancelling after it ends
     * changes nothing.
     */
    fun stop() {
        job?.cancel()
    }
}
