package com.drabeza.faster.sdk.analytics.service

import java.util.Date

/**
 * A point in time read from the device clock or from NTP.
 */
internal sealed class FasterClock(val timeInMillis: Long) {
    class Device(timeInMillis: Long) : FasterClock(timeInMillis)
    class Ntp(timeInMillis: Long) : FasterClock(timeInMillis)

    fun asDate() = Date(timeInMillis)
}
