/*
 * Holds the HTTP verb and relative path for each call to the analytics server, paired by name
 * prefix, plus a default base URL. Paths have no leading slash because the client appends them
 * directly to a base URL that ends in one. Segments in braces are placeholders that are left for
 * the caller to fill.
 */
package com.drabeza.faster.sdk.services.http

import com.drabeza.faster.sdk.analytics.model.requests.HttpMethod

internal object FasterAnalyticsServerAPI {
    val HEALTH_METHOD = HttpMethod.GET
    val CREATE_DEVICE_METHOD = HttpMethod.POST
    val GET_DEVICE_METHOD = HttpMethod.GET
    val UPDATE_DEVICE_METHOD = HttpMethod.PUT
    val CREATE_SESSION_METHOD = HttpMethod.POST
    val GET_SESSION_METHOD = HttpMethod.GET
    val UPDATE_SESSION_METHOD = HttpMethod.PUT
    val CLOSE_SESSION_METHOD = HttpMethod.POST
    val TRACK_EVENTS_METHOD = HttpMethod.POST

    const val BASE_URL = "https://api.analytics.example/"
    const val HEALTH_PATH = "health"
    const val CREATE_DEVICE_PATH = "v1/device"
    const val GET_DEVICE_PATH = "v1/device"
    const val UPDATE_DEVICE_PATH = "v1/device/{id}"
    /**
     * Unlike the constant paths, this is a var with a private setter, so only code inside this
     * object can change it.
     */
    var CREATE_SESSION_PATH = "v1/session"
        private set
    const val GET_SESSION_PATH = "v1/session"
    var UPDATE_SESSION_PATH = "v1/session/{id}"
        private set
    const val CLOSE_SESSION_PATH = "v1/session/{id}/close"
    const val TRACK_EVENTS_PATH = "v1/event"
}
