package com.drabeza.faster.sdk.services.http

/**
 * A status code and body; code 0 means no response came.
 */
data class HttpResponse(val code: Int, val body: String?)
