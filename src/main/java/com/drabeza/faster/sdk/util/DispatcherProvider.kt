package com.drabeza.faster.sdk.util

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

internal class DispatcherProvider {

    /**
     * A context of its own, so the NTP start can cancel it once it is done.
     */
    fun trueTimeContext(): CoroutineContext = Dispatchers.IO + Job()

    fun analyticsDispatcher(): CoroutineDispatcher = Dispatchers.IO

    fun subscriberDispatcher(): CoroutineDispatcher = Dispatchers.Default
}
