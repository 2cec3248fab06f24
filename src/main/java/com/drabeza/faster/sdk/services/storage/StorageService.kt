/*
 * Routes storage requests to one of four string stores chosen by StorageType, and substitutes
 * another store when the chosen one is unavailable. A single instance, created on the first
 * getInstance call, builds all four stores eagerly and keeps the context it was first given.
 */
package com.drabeza.faster.sdk.services.storage

import android.content.Context
import android.os.Build

internal class StorageService private constructor(context: Context) {

    private val internal = InternalStorageService(context)
    private val shared = SharedPreferencesService(context)
    private val external = ExternalStorageService(context)
    private val backup = BackupStorageService(context)

    companion object {

        private var instance: StorageService? = null

        @Synchronized
        fun getInstance(context: Context): StorageService {
            return instance ?: StorageService(context).also { instance = it }
        }
    }

    // Falls back to the next storage type when the requested one is unavailable
    fun take(storageType: StorageType): Storage<String> = when (storageType) {
        // The chain runs BACKUP, then EXTERNAL, then INTERNAL, then SHARED, and only SHARED
        // throws. Above platform version M, EXTERNAL always redirects, so an unavailable backup
        // store goes on to EXTERNAL and then to INTERNAL.
        StorageType.INTERNAL -> if (internal.permission) internal else take(StorageType.SHARED)
        StorageType.SHARED -> if (shared.permission) shared else throw IllegalStateException(
            "No available storage service"
        )
        StorageType.EXTERNAL -> if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M || !external.permission) take(
            StorageType.INTERNAL
        ) else external
        StorageType.BACKUP -> if (backup.permission) backup else take(StorageType.EXTERNAL)
    }

    /**
     * Each call resolves the store again, so it throws IllegalStateException if the fallback
     * reaches an unavailable SHARED store.
     */
    fun get(storageType: StorageType, key: String) = take(storageType).get(key)
    fun put(storageType: StorageType, key: String, data: String) = take(storageType).put(key, data)
    fun remove(storageType: StorageType, key: String) = take(storageType).remove(key)
}
