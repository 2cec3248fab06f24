/*
 * Starts the SDK: configure wraps a FeatureConfiguration in a Configured preset, and its start
 * builds every analytics service on the shared fasterScope, then hands the resulting Faster to the
 * listener on the main thread. The build runs in a fixed order. Credentials, configuration,
 * storage, the request queue and the device store are set up off the main thread. The session,
 * device and event services and the request worker are built on the main thread, and the device is
 * then created or refreshed on IO. A loop on fasterScope afterwards refreshes the session at the
 * configured delay for as long as the scope lives.
 */
package com.drabeza.faster.sdk

import android.content.Context
import com.drabeza.faster.sdk.analytics.FasterAnalytics
import com.drabeza.faster.sdk.analytics.persistence.DeviceStore
import com.drabeza.faster.sdk.analytics.persistence.SessionStore
import com.drabeza.faster.sdk.analytics.service.AnalyticsService
import com.drabeza.faster.sdk.analytics.service.DeviceService
import com.drabeza.faster.sdk.analytics.service.EventService
import com.drabeza.faster.sdk.analytics.service.SessionClock
import com.drabeza.faster.sdk.analytics.service.SessionService
import com.drabeza.faster.sdk.analytics.worker.request.RequestWorker
import com.drabeza.faster.sdk.configuration.FasterConfiguration
import com.drabeza.faster.sdk.configuration.FasterCredentials
import com.drabeza.faster.sdk.configuration.FeatureConfiguration
import com.drabeza.faster.sdk.configuration.LogConfiguration
import com.drabeza.faster.sdk.services.cloud.CloudService
import com.drabeza.faster.sdk.services.configuration.ConfigurationService
import com.drabeza.faster.sdk.services.http.OkHttpClient
import com.drabeza.faster.sdk.services.lifecycle.LifecycleService
import com.drabeza.faster.sdk.services.ntp.TrueTimeNtpService
import com.drabeza.faster.sdk.services.queue.PersistentRequestQueue
import com.drabeza.faster.sdk.services.queue.RequestQueueDbService
import com.drabeza.faster.sdk.services.request.RequestJobScheduler
import com.drabeza.faster.sdk.services.storage.StorageService
import com.drabeza.faster.sdk.services.storage.StorageType
import com.drabeza.faster.sdk.util.Log
import java.util.logging.Level
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Entry point of the SDK: `Faster.configure(...).start(...)` builds the services and hands the
 * ready instance to the [FasterListener].
 */
class Faster private constructor(internal val analytics: FasterAnalytics) {

    companion object {
        /**
         * One scope shared by the SDK's background work: start, the session refresh loop,
         * RequestAsyncTask and channel subscriptions all launch in it, so all of them run on the
         * analytics dispatcher.
         */
        val fasterScope = FasterCoroutines().scope

        /**
         * Uses the default features unless some are given; nothing is built until start is called
         * on the returned Configured.
         */
        fun configure(feature: FeatureConfiguration = FeatureConfiguration()) =
            Configured(FasterConfiguration(feature = feature))
    }

    /**
     * Holds the preset configuration between configure and start; its constructor is internal, so
     * configure is the way to get one.
     */
    class Configured internal constructor(private val preset: FasterConfiguration) {

        /**
         * Runs the start in [fasterScope]; on the main thread, [listener] then gets the instance,
         * or the failure.
         */
        fun start(context: Context, isDebugging: Boolean, logLevel: Level, listener: FasterListener) {
            // Logging is set before anything else, so the build's own log lines already follow it;
            // without debugging, all logging is off whatever logLevel says.
            Log.configuration = LogConfiguration(if (isDebugging) logLevel else Level.OFF)
            fasterScope.launch {
                // runCatching turns any exception from build into a failed Result, so a broken
                // start reaches listener.onFailure instead of ending the coroutine unseen; the
                // application context keeps the services from holding an Activity.
                val started = runCatching { Faster(build(context.applicationContext)) }
                // Both listener callbacks run on the main thread, whichever thread did the build.
                withContext(Dispatchers.Main) {
                    started.onSuccess(listener::onStart).onFailure {
                        Log.error("Faster failed to start", it)
                        listener.onFailure(it)
                    }
                }
            }
        }

        private suspend fun build(context: Context): FasterAnalytics {
            // Its result is not kept; the call only has to happen before any service is built.
            FasterCredentials.getInstance(context)
            val configuration = ConfigurationService.getInstance(context, preset)
            val storageService = StorageService.getInstance(context)
            // This one INTERNAL storage backs the device store, session store and session clock,
            // which keep apart through their distinct keys.
            val storage = storageService.take(StorageType.INTERNAL)
            val moshi = AnalyticsService.moshi
            val cloudService = CloudService(context, configuration.feature(), storageService)
            val ntpService = TrueTimeNtpService.getInstance()
            // This single queue is shared by the session, device and event services and by the
            // worker that sends it.
            val queue = PersistentRequestQueue(storageService, moshi, RequestQueueDbService.getInstance(context, moshi))
            // Only the dispatcher provider of this new FasterCoroutines is used.
            val dispatcherProvider = FasterCoroutines().dispatcherProvider
            // Creating the store reads the device id, or makes and saves one, right away, still
            // off the main thread.
            val deviceStore = DeviceStore(storage, moshi)

            // Lifecycle observers are registered on the main thread
            return withContext(Dispatchers.Main) {
                val lifecycleService = LifecycleService.getInstance()
                val sessionService = SessionService(
                    lifecycleService,
                    SessionStore(storage, moshi),
                    queue,
                    SessionClock(storage, configuration.session().sessionInactivity, ntpService),
                    dispatcherProvider
                )
                val deviceService = DeviceService(
                    lifecycleService, context, deviceStore, sessionService, cloudService, ntpService, queue, dispatcherProvider
                )
                val eventService = EventService(deviceStore, sessionService, ntpService, queue, lifecycleService)
                val worker = RequestWorker.getInstance(context, queue, lifecycleService, ntpService, OkHttpClient.getInstance(context))
                // The lifecycle service is given the worker, which RequestAsyncTask later reuses
                // instead of building its own.
                lifecycleService.requestWorker = worker
                // The worker is started before the device is created or refreshed.
                worker.start()

                withContext(Dispatchers.IO) {
                    // No stored device data means this device was never created, so create it,
                    // passing whether the id was just made; otherwise refresh the stored device.
                    // This runs on IO because it reads storage.
                    if (deviceStore.data == null) deviceService.create(deviceStore.isNewInstall) else deviceService.refresh()
                }
                // Schedules the repeated background sending of the queue that RequestAlarmReceiver
                // carries out.
                RequestJobScheduler.schedule(context, null)
                fasterScope.launch {
                    // The loop never ends on its own: every sessionRefreshDelayMillis it refreshes
                    // the session until fasterScope is cancelled.
                    while (isActive) {
                        delay(configuration.session().sessionRefreshDelayMillis)
                        sessionService.refresh()
                    }
                }
                // This is the value of the main-thread block, and so of build.
                FasterAnalytics(deviceService, sessionService, eventService)
            }
        }
    }
}
