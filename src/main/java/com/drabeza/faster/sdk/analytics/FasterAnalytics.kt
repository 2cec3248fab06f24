package com.drabeza.faster.sdk.analytics

import com.drabeza.faster.sdk.analytics.service.DeviceService
import com.drabeza.faster.sdk.analytics.service.EventService
import com.drabeza.faster.sdk.analytics.service.SessionService

/**
 * The analytics services of a started [com.drabeza.faster.sdk.Faster].
 */
internal class FasterAnalytics(
    val device: DeviceService,
    val session: SessionService,
    val event: EventService
)
