/*
 * Persists the current session as JSON under one storage key; assigning null deletes the key
 * instead of storing a null.
 */
package com.drabeza.faster.sdk.analytics.persistence

import com.drabeza.faster.sdk.analytics.model.Session
import com.drabeza.faster.sdk.services.storage.Storage
import com.squareup.moshi.Moshi

/**
 * The current session, kept in the SDK's storage across runs.
 */
internal class SessionStore(private val storage: Storage<String>, moshi: Moshi) {

    companion object {
        const val SESSION = "faster_session"
    }

    private val adapter = moshi.adapter(Session::class.java)

    /**
     * Nothing is cached: each read parses storage again, and each write replaces the whole stored
     * session.
     */
    var session: Session?
        get() = storage.get(SESSION)?.let(adapter::fromJson)
        set(value) = if (value == null) storage.remove(SESSION) else storage.put(SESSION, adapter.toJson(value))
}
