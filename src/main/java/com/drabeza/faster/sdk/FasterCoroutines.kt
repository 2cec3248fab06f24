package com.drabeza.faster.sdk

import com.drabeza.faster.sdk.util.DispatcherProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * The SDK's coroutine scope: a failed job does not cancel the others.
 */
internal class FasterCoroutines(
    val dispatcherProvider: DispatcherProvider = DispatcherProvider(),
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + dispatcherProvider.analyticsDispatcher())
)
