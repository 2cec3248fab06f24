package com.drabeza.faster.sdk.analytics.service

import com.drabeza.faster.sdk.analytics.model.serialization.FasterJsonAdapterFactory
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

internal object AnalyticsService {

    /**
     * Dates, decimals and UUIDs go through the SDK's own adapters; Kotlin classes without a
     * generated adapter are read by reflection.
     */
    val moshi: Moshi = Moshi.Builder()
        .add(FasterJsonAdapterFactory())
        .add(KotlinJsonAdapterFactory())
        .build()

    val fasterCoroutineContext: CoroutineContext = Dispatchers.IO
}
