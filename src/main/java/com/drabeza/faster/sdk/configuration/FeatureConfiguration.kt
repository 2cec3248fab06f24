/*
 * Holds feature switches, with cloud ID backup allowed by default.
 */
package com.drabeza.faster.sdk.configuration

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FeatureConfiguration(
    val allowCloudIdBackup: Boolean = true
)
