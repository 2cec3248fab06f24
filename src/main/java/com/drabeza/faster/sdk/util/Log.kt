/*
 * Sends the SDK's messages through one filter. Each level method pairs a java.util.logging Level
 * with an Android priority, and log drops any message below the configured threshold.
 */
package com.drabeza.faster.sdk.util

import com.drabeza.faster.sdk.configuration.LOGTAG
import com.drabeza.faster.sdk.configuration.LogConfiguration
import java.util.logging.Level

/**
 * The SDK's logger: messages at or above the configured level go to logcat under [LOGTAG].
 */
internal object Log {

    /**
     * Faster.Configured.start replaces this as a whole before the build runs.
     */
    var configuration = LogConfiguration()

    fun error(message: String, throwable: Throwable? = null) = log(Level.SEVERE, android.util.Log.ERROR, message, throwable)
    fun warn(message: String, throwable: Throwable? = null) = log(Level.WARNING, android.util.Log.WARN, message, throwable)
    fun info(message: String) = log(Level.INFO, android.util.Log.INFO, message)
    /**
     * Filtered at Level.CONFIG but printed at INFO priority.
     */
    fun config(message: String) = log(Level.CONFIG, android.util.Log.INFO, message)
    fun debug(message: String) = log(Level.FINE, android.util.Log.DEBUG, message)
    fun trace(message: String) = log(Level.FINEST, android.util.Log.VERBOSE, message)

    private fun log(level: Level, priority: Int, message: String, throwable: Throwable? = null) {
        val threshold = configuration.level
        // Example: a threshold of INFO (800) lets WARNING (900) through and drops FINE (500),
        // while OFF drops everything.
        if (threshold == Level.OFF || level.intValue() < threshold.intValue()) return
        // With a throwable, its stack trace is added on a new line.
        val text = throwable?.let { "$message\n${android.util.Log.getStackTraceString(it)}" } ?: message
        android.util.Log.println(priority, LOGTAG, text)
    }
}
