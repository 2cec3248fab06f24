/*
 * Tracks whether the app process is in the foreground or background by observing the process
 * lifecycle, and starts the request worker when the app comes to the foreground. Building the
 * service registers it as an observer; the first create, start or stop event records a state and
 * completes `initiated`. `getInstance` waits on that deferred, so callers get the service only
 * after some lifecycle event has run. `requestWorker` is assigned from outside and is only read in
 * the start callback.
 */
package com.drabeza.faster.sdk.services.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.drabeza.faster.sdk.Faster
import com.drabeza.faster.sdk.analytics.worker.request.RequestWorker
import com.drabeza.faster.sdk.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicReference

internal class LifecycleService : LifecycleObserver {
    internal var requestWorker: RequestWorker? = null

    companion object {
        private var INSTANCE: LifecycleService? = null

        suspend fun getInstance(): LifecycleService {
            INSTANCE = INSTANCE ?: LifecycleService()
            // Suspends only until the first lifecycle event; every call after that returns at
            // once, because the deferred stays completed.
            INSTANCE!!.init()
            return INSTANCE!!
        }
    }

    // Set up before registering the observer, since registration may dispatch events right away.
    private val stateReference = AtomicReference<LifecycleState>()

    /**
     * It must be initialised before the `init` block runs, because registration can call the
     * callbacks below at once. Later `complete` calls do nothing once it is completed.
     */
    private val initiated: CompletableDeferred<Unit> = CompletableDeferred()

    init {
        // A newly added observer is brought up to the current state, so any create, start or stop
        // event it receives completes `initiated`.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        Log.config("Service loaded: Lifecycle")
    }

    suspend fun init() {
        initiated.await()
    }

    val state: LifecycleState get() = stateReference.get()

    val isInBackground: Boolean get() = state == LifecycleState.BACKGROUND

    fun isInForeground() = state == LifecycleState.FOREGROUND

    /**
     * Observes the process lifecycle; the registration runs on the main thread, as it must.
     */
    fun addObserver(observer: LifecycleObserver) {
        Faster.fasterScope.launch(Dispatchers.Main.immediate) {
            ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        stateReference.set(LifecycleState.BACKGROUND)
        initiated.complete(Unit)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onEnterBackground() {
        stateReference.set(LifecycleState.BACKGROUND)
        initiated.complete(Unit)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onEnterForeground() {
        stateReference.set(LifecycleState.FOREGROUND)
        initiated.complete(Unit)
        // The worker is started only when it has no job, so repeated returns to the foreground do
        // not start a second one; a null worker is skipped.
        requestWorker?.run {
            if (job == null) {
                start()
            }
        }
    }
}
