package com.drabeza.faster.sdk.services.storage

/**
 * A key-value store; get gives null for a missing key.
 */
interface Storage<T> {
    fun get(key: String): T?
    fun put(key: String, data: T)
    fun remove(key: String)
}
