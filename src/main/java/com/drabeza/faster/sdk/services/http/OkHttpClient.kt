/*
 * Sends analytics requests through one shared OkHttp client whose interceptor signs and stamps
 * every outgoing call. send turns a request's map body into gzipped JSON, builds the call from
 * baseUrl plus the request path, and wraps the status code and body text in an HttpResponse.
 * Before each call goes out, the interceptor computes a Base64 signature from the method, path,
 * query and body using the credentials' secret. It then adds that signature with the application
 * key and JSON headers. Timeouts come from the HTTP configuration, and TLS support is installed
 * before the first instance is built.
 */
package com.drabeza.faster.sdk.services.http

import android.content.Context
import com.drabeza.faster.sdk.analytics.service.AnalyticsService
import com.drabeza.faster.sdk.configuration.APPLICATION_KEY_HEADER
import com.drabeza.faster.sdk.configuration.FasterCredentials
import com.drabeza.faster.sdk.configuration.HttpConfiguration
import com.drabeza.faster.sdk.configuration.REQUEST_SIGNATURE_HEADER
import com.drabeza.faster.sdk.extensions.Tls12SocketFactory
import com.drabeza.faster.sdk.extensions.installTlsSupportIfNeeded
import com.drabeza.faster.sdk.services.configuration.ConfigurationService
import com.drabeza.faster.sdk.util.Authentication
import com.drabeza.faster.sdk.util.Log
import com.drabeza.faster.sdk.util.gzipped
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import java.io.IOException
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okio.Buffer
import org.apache.commons.codec.binary.Base64
import com.drabeza.faster.sdk.analytics.model.requests.Request as FasterRequest
import okhttp3.OkHttpClient as OkClient

internal class OkHttpClient private constructor(
    credentials: FasterCredentials,
    private val configuration: HttpConfiguration,
    moshi: Moshi
) : HttpClient {
    private val client: OkClient

    companion object {
        private const val HTTP_UNKNOWN_ERROR = 0

        private var instance: OkHttpClient? = null

        /**
         * The first call installs TLS support and builds the instance. Later calls take the else
         * branch, whose early return hands back the cached instance without rebuilding it.
         */
        fun getInstance(context: Context): OkHttpClient {
            instance = if (instance == null) {
                installTlsSupportIfNeeded(context)
                OkHttpClient(
                    FasterCredentials.getInstance(context),
                    ConfigurationService.getInstance(context).http(),
                    AnalyticsService.moshi
                )
            } else {
                return instance!!
            }

            return instance!!
        }
    }

    /**
     * Request bodies are maps with string keys; casting the raw Map class to Type asks Moshi for a
     * map adapter.
     */
    private val mapJsonAdapter: JsonAdapter<Map<String, Any>> = moshi.adapter(Map::class.java as Type)

    init {
        val okHttpBuilder = OkClient().newBuilder()
                .connectTimeout(configuration.connectTimeout, TimeUnit.SECONDS)
                .readTimeout(configuration.readTimeout, TimeUnit.SECONDS)
                .writeTimeout(configuration.writeTimeout, TimeUnit.SECONDS)
                .addInterceptor { chain ->
                    val request = chain.request()
                    // The signature is computed from the request before the headers below are
                    // added, so it covers only the caller's method, URL and body.
                    val sign = sign(request, credentials.secret)

                    chain.proceed(chain.request().newBuilder()
                            .header("Accept", "application/json")
                            .header("Content-Type", "application/json")
                            .header(APPLICATION_KEY_HEADER, credentials.applicationKey)
                            .header(REQUEST_SIGNATURE_HEADER, sign)
                            .build())
                }

        // The builder is passed through enableTls12 before build, so the client is made from
        // whatever builder that call returns.
        client = Tls12SocketFactory.enableTls12(okHttpBuilder).build()

        Log.config("Service loaded: HTTP Client")
    }

    /**
     * Reads the whole body into memory as UTF-8. It returns null when there is no body or writing
     * the body fails, and sign treats null as an empty body.
     */
    private fun bodyToString(request: RequestBody?): String? {
        val buffer = Buffer()
        return try {
            request?.let {
                it.writeTo(buffer)
                buffer.readUtf8()
            }
        } catch (e: IOException) {
            null
        } finally {
            buffer.close()
        }
    }

    // Base64 signature over method, path, query and body, keyed by the application secret
    private fun sign(request: Request, secret: String): String {
        val method = request.method().toUpperCase().toByteArray()
        val path = request.url().encodedPath().toByteArray()
        val query = (request.url().query() ?: "").toByteArray()
        // Because send gzips the JSON, the body signed here is the compressed bytes decoded as
        // UTF-8. Example: a GET to health with no query signs method GET, path /health, and an
        // empty query and body.
        val body = (bodyToString(request.body()) ?: "").toByteArray()

        val decoded = Authentication.generateSignature(method, path, query, body, secret.toByteArray())
        val signature = Base64.encodeBase64(decoded)

        return String(signature)
    }

    @Throws(IOException::class)
    override fun health(): Any {
        // Uses the configured base URL rather than the BASE_URL constant. The HttpResponse is
        // returned typed as Any.
        return send(FasterRequest(FasterAnalyticsServerAPI.HEALTH_METHOD, FasterAnalyticsServerAPI.HEALTH_PATH), configuration.baseUrl)
    }

    @Throws(IOException::class)
    override fun send(request: FasterRequest, baseUrl: String): HttpResponse {

        val requestBody: RequestBody?
        if (request.body != null) {

            // The JSON is logged at debug level before compression. Requests without a body go out
            // with a null RequestBody.
            val body = mapJsonAdapter.toJson(request.body)
            Log.debug(body)

            val bodyToBytes = body.toByteArray()
            val bodyCompressed = gzipped(bodyToBytes)

            requestBody = RequestBody.create(MediaType.parse("application/json"), bodyCompressed)
        } else {
            requestBody = null
        }

        return try {
            // The URL is plain concatenation, so baseUrl must end with a slash and the path must
            // not start with one. The gzip Content-Encoding header is set on every request, with
            // or without a body.
            val result = client.newCall(Request.Builder()
                    .url(baseUrl + request.path)
                    .method(request.method.name, requestBody)
                    .header("Content-Encoding", "gzip")
                    .build()).execute()

            // Every status code, error codes included, is returned as is, and the response body is
            // read fully into a string.
            HttpResponse(result.code(), result.body()?.string())
        } catch (e: Exception) {
            // Any exception raised while executing the call is logged and reported as status 0
            // with no body instead of being thrown.
            Log.error("Error while executing request", e)
            HttpResponse(HTTP_UNKNOWN_ERROR, null)
        }
    }
}
