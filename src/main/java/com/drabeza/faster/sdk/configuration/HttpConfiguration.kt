/*
 * Defines the header names and minimum timeout values for the SDK's HTTP settings.
 * HttpConfiguration holds three timeouts, each defaulting to 30. Its init block rejects any
 * timeout below its minimum with IllegalArgumentException.
 */
package com.drabeza.faster.sdk.configuration

import com.squareup.moshi.JsonClass

const val REQUEST_SIGNATURE_HEADER = "X-fstr-signature"

const val APPLICATION_KEY_HEADER = "X-fstr-application-key"

const val MINIMUM_CONNECT_TIMEOUT = 5L
const val MINIMUM_READ_TIMEOUT = 5L
const val MINIMUM_WRITE_TIMEOUT = 5L

@JsonClass(generateAdapter = true)
internal data class HttpConfiguration(
    /* Time to connect */
    val connectTimeout: Long = 30,
    /* Time to read */
    val readTimeout: Long = 30,
    /* Time to write */
    val writeTimeout: Long = 30
) {
    /* Base URL */
    val baseUrl: String = "https://api.sdk.example/"

    /**
     * Runs on every construction, including copy(). So a deserialized readTimeout of 4 fails here
     * and not in the JSON adapter.
     */
    init {
        require(baseUrl.isNotEmpty()) { "Base URL is required" }

        require(connectTimeout >= MINIMUM_CONNECT_TIMEOUT) {
            "Connect timeout must be greater or equal than minimum value: $MINIMUM_CONNECT_TIMEOUT"
        }

        require(readTimeout >= MINIMUM_READ_TIMEOUT) {
            "Read timeout must be greater or equal than minimum value: $MINIMUM_READ_TIMEOUT"
        }

        require(writeTimeout >= MINIMUM_WRITE_TIMEOUT) {
            "Write timeout must be greater or equal than minimum value: $MINIMUM_WRITE_TIMEOUT"
        }
    }
}
