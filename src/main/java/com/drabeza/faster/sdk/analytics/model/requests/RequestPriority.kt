package com.drabeza.faster.sdk.analytics.model.requests

import com.squareup.moshi.JsonClass
import java.util.concurrent.TimeUnit

/**
 * Enum for possible priorities for requests, each with a level and a time to live
 */
@JsonClass(generateAdapter = false)
internal enum class RequestPriority(val level: Int, ttlInDays: Int) {

    DISPOSABLE(0, 28),
    LOW(100, 28),
    NORMAL(500, 56),
    HIGH(750, 84),
    ESSENTIAL(999, 84),

    ;

    /**
     * Computed once per constant; NORMAL's 56 days gives 4,838,400,000 ms.
     */
    val ttlInMillis: Long = TimeUnit.DAYS.toMillis(ttlInDays.toLong())

}
