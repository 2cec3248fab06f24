/*
 * Defines shared SDK constants and the top-level configuration, which groups session, HTTP and
 * feature settings. Each group defaults to its own no-argument instance, so a partial JSON
 * document still yields a complete object.
 */
package com.drabeza.faster.sdk.configuration

import com.squareup.moshi.JsonClass

internal const val PLATFORM = "ANDROID"
internal const val SYSTEM = "ANDROID_OS"
internal const val LOGTAG = "FASTER_SDK"
internal const val APPLICATION_ID = "com.drabeza.faster.sdk"
internal const val LOCAL_PREFERENCES = "faster_local_preferences"
internal const val BACKUP_PREFERENCES = "faster_backup_preferences"

@JsonClass(generateAdapter = true)
internal class FasterConfiguration(
    val session: SessionConfiguration = SessionConfiguration(),
    val http: HttpConfiguration = HttpConfiguration(),
    val feature: FeatureConfiguration = FeatureConfiguration()
)
