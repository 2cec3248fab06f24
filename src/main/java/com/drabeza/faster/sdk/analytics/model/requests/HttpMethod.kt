package com.drabeza.faster.sdk.analytics.model.requests

import com.squareup.moshi.JsonClass

/**
 * Enum for possible HTTP methods of a [Request]
 */
@JsonClass(generateAdapter = false)
internal enum class HttpMethod {

    /**
     * Moshi writes these by constant name, so renaming one breaks previously written JSON.
     */
    GET,
    PUT,
    POST,
    DELETE,

}
