/*
 * Stores string values as files under a per-app folder inside the public external storage
 * directory, one file per key. Whether this storage is usable is decided once, at construction,
 * and exposed as permission for the storage router to consult. The decision uses the platform
 * version, the read and write external storage permissions and the mount state. Reads and writes
 * catch their errors and log them; a read then returns null and a write does nothing, instead of
 * throwing.
 */
package com.drabeza.faster.sdk.services.storage

import android.Manifest
import android.content.Context
import android.os.Build
import android.os.Environment
import com.drabeza.faster.sdk.extensions.checkPermission
import com.drabeza.faster.sdk.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

internal class ExternalStorageService(private val context: Context) : Storage<String> {

    companion object {
        const val FASTER_EXTERNAL_DIRECTORY = "Faster"
    }

    val permission: Boolean = hasPermission()
    private val externalDirectory =
        Environment.getExternalStoragePublicDirectory(FASTER_EXTERNAL_DIRECTORY)

    /**
     * Each key resolves to the public Faster directory, then the package name, then the key, so
     * each package gets its own folder inside the shared public one.
     */
    private val applicationExternalDirectory =
        "$externalDirectory/${context.packageName}"

    init {
        Log.config("Service loaded: External Storage")
    }

    override fun get(key: String): String? {
        var reader: BufferedReader? = null

        return try {
            reader = File(applicationExternalDirectory, key).inputStream().bufferedReader()
            reader.readText()
        } catch (e: FileNotFoundException) {
            Log.warn("File $applicationExternalDirectory/$key not found in external storage", e)
            null
        } catch (e: Exception) {
            Log.error("Error reading $applicationExternalDirectory/$key file on external storage", e)
            null
        } finally {
            // Closing in finally releases the reader whether the read succeeded or another error
            // occurred. If the file could not be opened, reader is still null and nothing is
            // closed.
            reader?.close()
        }
    }

    override fun put(key: String, data: String) {
        try {
            File(applicationExternalDirectory, key).also {
                // Creates the package folder and any subdirectories named in the key before
                // writing, since none of them may exist on first use.
                it.parentFile.mkdirs()
                it.writeText(data)
            }
        } catch (e: IOException) {
            Log.error(
                "Error while trying to write in $applicationExternalDirectory/$key file on external storage",
                e
            )
        }
    }

    override fun remove(key: String) {
        // The boolean result of delete is ignored, so removing a missing key does nothing.
        File(applicationExternalDirectory, key).delete()
    }

    private fun hasPermission(): Boolean {
        return when {
            // Below Jelly Bean, the permission and mount checks are skipped and storage counts as
            // available.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN -> true
            hasExternalStoragePermissions() && externalStorageIsMounted() -> {
                Log.trace("Service: External Storage has permission to perform operations")
                true
            }
            else -> {
                Log.warn("Service: External Storage has NOT permission to perform operations")
                false
            }
        }
    }

    private fun hasExternalStoragePermissions(): Boolean =
        context.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE) &&
                context.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    private fun externalStorageIsMounted() =
        Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
}
