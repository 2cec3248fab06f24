/*
 * Holds the SDK's version name and version code as compile-time constants.
 */
package com.drabeza.faster.sdk.configuration

internal object BuildConfiguration {
    const val versionName = "0.2.7"
    const val versionCode = 1
}
