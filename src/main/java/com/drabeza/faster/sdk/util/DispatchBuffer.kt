/*
 * Batches elements in a bounded queue and hands them to dispatchHandler as lists. A flush happens
 * when the queue fills, when a background loop finds timeToFlush elapsed, and when the process is
 * paused. put and dispatch are synchronized on the buffer, so the handler runs under that lock and
 * concurrent puts wait for it. While the app is in background, elements skip the queue.
 */
package com.drabeza.faster.sdk.util

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import com.drabeza.faster.sdk.Faster
import com.drabeza.faster.sdk.analytics.service.AnalyticsService
import com.drabeza.faster.sdk.extensions.systemCurrentTime
import com.drabeza.faster.sdk.services.lifecycle.LifecycleService
import com.drabeza.faster.sdk.services.lifecycle.LifecycleState

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class DispatchBuffer<in T>(
    private val lifecycleService: LifecycleService,
    private val bufferSize: Int = DEFAULT_BUFFER_SIZE,
    private val timeToFlush: Long = DEFAULT_TIME_TO_FLUSH_MILLIS,
    private val dispatchHandler: Dispatch<T>,

    ) : LifecycleObserver {

    companion object {
        const val DEFAULT_BUFFER_SIZE = 32
        const val DEFAULT_TIME_TO_FLUSH_MILLIS = 10_000L
        const val DISPATCH_LOOP_DELAY_MILLIS = 10_000L
    }

    private val shutdown = AtomicBoolean(false)
    private var lastDispatch = systemCurrentTime()
    /**
     * put drains the queue as soon as it reaches bufferSize, so add never meets a full queue.
     */
    private val queue = ArrayBlockingQueue<T>(bufferSize)

    init {
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        // Periodically flush when the buffer is full or the flush interval has passed
        Faster.fasterScope.launch(AnalyticsService.fasterCoroutineContext) {
            // Checked only every DISPATCH_LOOP_DELAY_MILLIS, so time-based flushes can lag
            // timeToFlush by up to one loop delay.
            while (!this@DispatchBuffer.shutdown.get()) {
                if (queue.size >= this@DispatchBuffer.bufferSize ||
                    systemCurrentTime() - this@DispatchBuffer.lastDispatch > timeToFlush ){
                    dispatch()
                    this@DispatchBuffer.lastDispatch = systemCurrentTime()
                }

                delay(DISPATCH_LOOP_DELAY_MILLIS)
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private fun onPauseEvent() {
        Faster.fasterScope.launch(AnalyticsService.fasterCoroutineContext) {
            // Runs on the analytics coroutine context rather than the main thread that delivers
            // the lifecycle callback.
            dispatch()
        }
    }

    @Synchronized
    fun dispatch() {
        val result = mutableListOf<T>()

        // drainTo moves everything under the queue's lock; an empty drain skips the handler.
        queue.drainTo(result)

        if (result.isNotEmpty()) dispatchHandler.handle(result)
    }

    @Synchronized
    fun put(element: T) {
        // Bypass the buffer when shut down or while the app is in background
        if(this.shutdown.get() || lifecycleService.state == LifecycleState.BACKGROUND) {
            dispatchHandler.handle(listOf(element))
        } else {
            queue.add(element)

            if (queue.size >= bufferSize) dispatch()
        }
    }
}
