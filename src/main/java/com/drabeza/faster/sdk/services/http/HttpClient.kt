/*
 * Transport contract: a health check and sending one request against a given base URL.
 */
package com.drabeza.faster.sdk.services.http

import com.drabeza.faster.sdk.analytics.model.requests.Request
import java.io.IOException

internal interface HttpClient {
    @Throws(IOException::class)
    fun health(): Any

    @Throws(IOException::class)
    fun send(request: Request, baseUrl: String): HttpResponse
}
