package com.drabeza.faster.sdk.analytics.model.requests

import com.drabeza.faster.sdk.util.DateFormat
import com.squareup.moshi.JsonClass
import java.util.Date

/**
 * Data class for requests.
 *
 * ```
 * val request = Request(
 *   method = PUT,
 *   path = "/users/:userId",
 *   body = mapOf(
 *     "name" to "Example User"
 *   ),
 *   priority = NORMAL,
 *   createdAt = Date()
 * )
 * ```
 */
@JsonClass(generateAdapter = true)
internal data class Request(

    val method: HttpMethod,

    val path: String,

    val body: Map<String, Any>? = null,

    val priority: RequestPriority = RequestPriority.DISPOSABLE,

    val createdAt: Date = Date(),

) {

    /**
     * Replaces the generated data-class toString so createdAt prints through
     * DateFormat.formatter() instead of Date.toString(); a null body prints as "null".
     */
    override fun toString(): String =
        "Request(" +
                "method=$method, " +
                "path=$path, " +
                "body=${body?.toString()}, " +
                "priority=$priority, " +
                "createdAt=${DateFormat.formatter().format(createdAt)})"

}
