package com.drabeza.faster.sdk.util

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal object Authentication {

    private const val ALGORITHM = "HmacSHA256"

    /**
     * HMAC of the method, path, query and body, in that order, keyed by the secret.
     */
    fun generateSignature(method: ByteArray, path: ByteArray, query: ByteArray, body: ByteArray, secret: ByteArray): ByteArray =
        Mac.getInstance(ALGORITHM).run {
            init(SecretKeySpec(secret, ALGORITHM))
            update(method)
            update(path)
            update(query)
            doFinal(body)
        }
}
