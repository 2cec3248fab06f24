/*
 * Stores string values as files in the app's private files directory, one file per key, and
 * reports itself as always available. A read returns null when the file is missing or unreadable.
 * A write logs an IOException instead of throwing it.
 */
package com.drabeza.faster.sdk.services.storage

import android.content.Context
import com.drabeza.faster.sdk.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

internal class InternalStorageService(private val context: Context) : Storage<String> {

    val permission: Boolean

    init {
        permission = hasPermission()
        Log.config("Service loaded: Internal Storage")
    }

    override fun get(key: String): String? {
        var reader: BufferedReader? = null

        return try {
            reader = File(context.filesDir, key).inputStream().bufferedReader()
            reader.readText()
        } catch (e: FileNotFoundException) {
            Log.warn("File ${context.filesDir}/$key not found in internal storage", e)
            null
        } catch (e: Exception) {
            Log.error("Error while trying to read ${context.filesDir}/$key file on internal storage", e)
            null
        } finally {
            reader?.close()
        }
    }

    override fun put(key: String, data: String) {
        try {
            // No parent directories are created, so a key naming a missing subdirectory ends in
            // the logged IOException.
            File(context.filesDir, key).writeText(data)
        } catch (e: IOException) {
            Log.error("Error while writing to ${context.filesDir}/$key file on internal storage", e)
        }
    }

    override fun remove(key: String) {
        File(context.filesDir, key).delete()
    }

    private fun hasPermission(): Boolean {
        Log.trace("Service: Internal Storage has permission to perform operations")
        // Always true, so internal storage is where the router's fallback from EXTERNAL or BACKUP
        // stops.
        return true
    }
}
