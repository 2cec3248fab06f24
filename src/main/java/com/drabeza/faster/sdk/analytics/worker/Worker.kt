/*
 * Declares an interface with two calls, start and stop, neither taking arguments nor returning
 * values.
 */
package com.drabeza.faster.sdk.analytics.worker

interface Worker {
    fun start()
    fun stop()
}
