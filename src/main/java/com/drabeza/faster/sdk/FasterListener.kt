package com.drabeza.faster.sdk

/**
 * Listener notified when the [Faster] instance is ready to be used or when
 * its initialization fails.
 *
 * ```
 * object : FasterListener {
 *   override fun onStart(faster: Faster) {
 *     // Faster instance ready
 *   }
 *
 *   // In case of failure in the initialization process,
 *   // it is possible to take some "corrective" action
 *   override fun onFailure(throwable: Throwable) {
 *   }
 * }
 * ```
 */
interface FasterListener {

    /**
     * Called when the initialization process is complete.
     */
    fun onStart(faster: Faster)

    /**
     * Called when the initialization process fails. Does nothing by default.
     */
    fun onFailure(throwable: Throwable) { }
}
