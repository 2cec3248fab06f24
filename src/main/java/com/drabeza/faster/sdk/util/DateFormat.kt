package com.drabeza.faster.sdk.util

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

internal object DateFormat {

    /**
     * ISO 8601 in UTC with milliseconds. A new formatter each call, since SimpleDateFormat is not
     * thread-safe.
     */
    fun formatter() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
}
