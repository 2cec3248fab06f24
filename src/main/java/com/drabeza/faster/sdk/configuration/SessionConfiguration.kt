package com.drabeza.faster.sdk.configuration

import com.squareup.moshi.JsonClass

/**
 * Minimum time required by a session before be considered inactive
 */
const val MINIMUM_SESSION_INACTIVITY_TTL: Long = 10_000

@JsonClass(generateAdapter = true)
internal class SessionConfiguration(
    val sessionInactivity:  Long = 300_000 // 5 minutes
) {

    /**
     * Values under 10_000 throw. This keeps the refresh delay at 1_000 or more, and the default
     * 300_000 gives 30_000.
     */
    init {
        require(sessionInactivity >= MINIMUM_SESSION_INACTIVITY_TTL) {
            "Session inactivity time to live must be greater or equal than minimum value: $MINIMUM_SESSION_INACTIVITY_TTL"
        }
    }

    /* Delay used to process that a session is inactive (waiting time processing session inactivity) */
    internal val sessionRefreshDelayMillis = sessionInactivity / 10
}
