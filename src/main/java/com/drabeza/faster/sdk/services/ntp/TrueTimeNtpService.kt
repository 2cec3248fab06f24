/*
 * Synchronizes with a network time server in the background and exposes the corrected time.
 * Creating the instance launches a coroutine on the TrueTime context. That coroutine keeps calling
 * TrueTime's initialize, waiting between failed attempts, until TrueTime reports itself
 * initialized, and only then sets the isInitialized flag. now() checks that flag, so callers get
 * null until synchronization finishes instead of an unsynchronized time.
 */
package com.drabeza.faster.sdk.services.ntp

import com.instacart.library.truetime.TrueTime
import com.drabeza.faster.sdk.FasterCoroutines
import com.drabeza.faster.sdk.util.DateFormat
import com.drabeza.faster.sdk.util.DispatcherProvider
import com.drabeza.faster.sdk.util.Log
import java.util.Date
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class TrueTimeNtpService(dispatcherProvider: DispatcherProvider) : NtpService {

    private val trueTimeContext = dispatcherProvider.trueTimeContext()

    companion object {
        private const val INITIALIZE_RETRY_DELAY_SECONDS: Long = 10
        private const val NTP_HOST = "time.apple.com"

        private var instance: TrueTimeNtpService? = null

        // Returns the one shared instance. The dispatcher provider only matters on the first call;
        // later arguments are ignored because the cached instance is returned.
        @Synchronized
        fun getInstance(
            dispatcherProvider: DispatcherProvider = FasterCoroutines().dispatcherProvider
        ): TrueTimeNtpService = instance ?: TrueTimeNtpService(dispatcherProvider).also { instance = it }
    }

    private val isInitialized = AtomicBoolean(false)
    /**
     * The 10 seconds become 10000 milliseconds, used both as the wait between attempts and in the
     * retry log message.
     */
    private val retryDelayInMillis = TimeUnit.SECONDS.toMillis(INITIALIZE_RETRY_DELAY_SECONDS)

    init {
        // Keeps retrying the NTP synchronization until TrueTime reports it is initialized
        FasterCoroutines().scope.launch(trueTimeContext) {
            do {
                try {
                    TrueTime.build()
                        .withNtpHost(NTP_HOST)
                        .withLoggingEnabled(false)
                        .withConnectionTimeout(31_428)
                        .withServerResponseDelayMax(5000)
                        .withRootDelayMax(500000F)
                        .initialize()

                    Log.config(
                        """
                        TrueTimeNtpService initialized | 
                        clock: ${DateFormat.formatter()
                            .format(TrueTime.now())}
                    """
                            .trimIndent()
                    )

                    trueTimeContext.cancel(CancellationException("NTP Time start complete"))
                } catch (e: Exception) {
                    Log.warn(
                        """
                        |Failed to initialize TrueTimeNtpService
                        |Retrying in $retryDelayInMillis...
                    """
                            .trimMargin(),
                        e
                    )

                    // Only the failure path waits. A successful attempt goes straight to the while
                    // check, which ends the loop once TrueTime reports initialized.
                    delay(retryDelayInMillis)
                }
            } while (!TrueTime.isInitialized())

            // Set only after the loop exits, so now() returns null for every call made before
            // synchronization succeeds.
            isInitialized.set(true)
        }
    }

    override fun now(): Date? {
        return try {
            if (isInitialized.get()) {
                TrueTime.now()
            } else {
                null
            }
        } catch (e: Exception) {
            // Any exception from TrueTime.now is logged and turned into null, so callers see a
            // failure and a not-yet-synchronized clock the same way.
            Log.warn("Failed to retrieve TrueTimeNtpService date", e)

            null
        }
    }
}
