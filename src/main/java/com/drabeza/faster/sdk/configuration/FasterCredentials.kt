/*
 * Builds a single process-wide credentials object from the application key and secret looked up
 * through metadata, creating it on the first request and returning the same one afterward. A
 * missing or empty value throws, and because instance then stays null, the next call tries again.
 */
package com.drabeza.faster.sdk.configuration

import android.content.Context
import com.drabeza.faster.sdk.extensions.metadata

class FasterCredentials private constructor(val applicationKey: String, val secret: String) {

    companion object {

        private const val KEY = "application_key"
        private const val SECRET = "application_secret"
        private var instance: FasterCredentials? = null

        /**
         * Synchronized so that concurrent first calls create only one instance.
         */
        @Synchronized
        fun getInstance(context: Context): FasterCredentials {
            instance = instance ?: run {
                FasterCredentials(
                    metadata(context, KEY)
                        ?: throw IllegalArgumentException("Application key is required"),
                    metadata(context, SECRET)
                        ?: throw IllegalArgumentException("Application secret is required")
                )
            }
            return instance as FasterCredentials
        }
    }

    init {
        require(applicationKey.isNotEmpty()) { "Application must not be empty" }
        require(secret.isNotEmpty()) { "Application secret must not be empty" }
    }
}
