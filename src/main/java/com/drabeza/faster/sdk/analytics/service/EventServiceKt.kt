@file:JvmName("EventServiceKt")

package com.drabeza.faster.sdk.analytics.service

import com.drabeza.faster.sdk.analytics.model.requests.EventTrackingWrapper
import java.util.UUID

/**
 * The key is the device and session id pair.
 */
internal fun Map.Entry<Pair<UUID, UUID>, List<EventTrackingWrapper>>.idPair() = this.key

/**
 * Keeps events in list order.
 */
internal fun Map.Entry<Pair<UUID, UUID>, List<EventTrackingWrapper>>.events() = this.value.map { it.event }
