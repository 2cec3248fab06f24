package com.drabeza.playkids

import android.os.Looper
import androidx.startup.InitializationProvider
import com.drabeza.faster.sdk.analytics.model.requests.Request
import com.drabeza.faster.sdk.analytics.service.AnalyticsService
import com.drabeza.faster.sdk.services.queue.RequestQueueDbService
import com.drabeza.playkids.voxel.UnityPlayerActivity
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Android's part of a process start that Robolectric leaves out: the startup provider, which
 * starts the process lifecycle.
 */
fun startProcess() {
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.drabeza.playkids.voxel.androidx-startup")
}

/**
 * The host's part, as Android does it on launch: the process start, then the launcher activity.
 */
fun launchApp(): ActivityController<UnityPlayerActivity> {
    startProcess()
    return Robolectric.buildActivity(UnityPlayerActivity::class.java).setup()
}

/**
 * Runs the main looper, its clock going with the real one, until [done] holds, or fails after
 * [timeoutMillis].
 */
fun idleUntil(timeoutMillis: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!done()) {
        check(System.currentTimeMillis() < end) { "Timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}

/**
 * The requests in the SDK's queue, taken out of it in its order.
 */
internal fun drainQueue(): List<Request> {
    val queue = RequestQueueDbService.getInstance(RuntimeEnvironment.getApplication(), AnalyticsService.moshi)
    return generateSequence { queue.queuePeek()?.also { queue.remove(it.id) } }.map { it.request }.toList()
}
