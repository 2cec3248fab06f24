package com.drabeza.faster.sdk.extensions

import android.content.Context
import android.os.Build
import com.drabeza.faster.sdk.util.Log
import javax.net.ssl.SSLContext
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion

/**
 * Android 4.1 to 4.4 have TLS 1.2 but leave it off: there the client asks for it explicitly.
 */
internal object Tls12SocketFactory {

    fun enableTls12(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder.connectionSpecs(listOf(
                ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).tlsVersions(TlsVersion.TLS_1_2).build(),
                ConnectionSpec.CLEARTEXT
            ))
        }
        return builder
    }
}

/**
 * Checks that the platform's security provider offers TLS 1.2, which the analytics server needs.
 */
internal fun installTlsSupportIfNeeded(context: Context) {
    val protocols = SSLContext.getDefault().supportedSSLParameters.protocols
    if ("TLSv1.2" !in protocols) Log.warn("TLS 1.2 is not available on ${context.packageName}: ${protocols.joinToString()}")
}
