/*
 * Stores strings in a private SharedPreferences file named LOCAL_PREFERENCES unless another name
 * is given, and implements Storage on it. Subclasses can override permission.
 */
package com.drabeza.faster.sdk.services.storage

import android.content.Context
import android.content.SharedPreferences
import com.drabeza.faster.sdk.configuration.LOCAL_PREFERENCES
import com.drabeza.faster.sdk.util.Log

/**
 * Values kept in the app's private shared preferences file [preferencesName].
 */
open class SharedPreferencesService(context: Context, preferencesName: String = LOCAL_PREFERENCES) : Storage<String> {

    private val preferences: SharedPreferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

    /**
     * Always true here; BackupStorageService overrides it with the app's backup flag.
     */
    open val permission: Boolean = true

    init {
        Log.config("Service loaded: Shared Preferences ($preferencesName)")
    }

    override fun get(key: String): String? = preferences.getString(key, null)

    /**
     * apply writes to disk in the background: a get right after it sees the new value, but the
     * write can be lost if the process dies first.
     */
    override fun put(key: String, data: String) {
        preferences.edit().putString(key, data).apply()
    }

    override fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }
}
