package com.drabeza.faster.sdk.analytics.model.requests

/**
 * Request body interface to be modeled
 */
internal interface RequestBody {
    /**
     * Values are non-null Any, matching the type of Request.body.
     */
    fun toMap(): Map<String, Any>
}
