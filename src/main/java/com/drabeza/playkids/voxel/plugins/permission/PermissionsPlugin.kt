/*
 * Maps integer media types from Unity to Android permissions and asks for them at runtime,
 * reporting the outcome through callbacks. A request made through requestPermission stores a
 * PermissionRequestResult in the shared permissions list, then opens the system dialog.
 * onRequestPermissionsResult must then be called with the outcome; it hands that outcome to every
 * stored entry and removes those with that code. Separately, default shared preferences hold one
 * flag per permission saying it was asked.
 */
package com.drabeza.playkids.voxel.plugins.permission

import android.Manifest
import android.annotation.TargetApi
import android.content.pm.PackageManager
import android.os.Build
import android.preference.PreferenceManager
import android.util.Log

import androidx.core.app.ActivityCompat

import com.drabeza.playkids.voxel.interfaces.IPermissionCallback
import com.drabeza.playkids.voxel.interfaces.UnityCallback
import com.drabeza.playkids.voxel.plugins.UnityPlugin

import java.util.LinkedList

object PermissionsPlugin : UnityPlugin() {
    /**
     * Entries stay here until onRequestPermissionsResult runs with their request code.
     */
    val permissions = LinkedList<PermissionRequestResult>()

    /**
     * askMediaPermission and grantMeAllDangerousPermissions both use this code, so one result
     * reaches every stored request made with it.
     */
    private const val PERMISSIONS_REQUEST_CODE = 9613

    /**
     * The answer comes from the flag askMediaPermission saves, not from the system, so it is true
     * after any request for that permission, whatever the user chose. An unknown type gives false.
     */
    fun isMediaPermissionAlreadyAsked(mediaType: Int) :  Boolean {
        val type = MediaPermissionType.valueOf(mediaType)
        return type?.let{shouldShowRationaleDialog(type.permissionName)} ?: run {
            false
        }
    }

    /**
     * An unknown type gives false, as does a missing activity, because the null-safe check then
     * fails.
     */
    fun hasMediaPermission(mediaType: Int) :  Boolean {
        val type = MediaPermissionType.valueOf(mediaType)
        return type?.let{checkPermission(type.permissionName)} ?: run {
            false
        }
    }

    /**
     * The asked flag is saved before requesting, so it is set even if no answer ever arrives. The
     * outcome reaches the caller as success or error text, and an unknown type fails at once.
     */
    fun askMediaPermission(mediaType: Int, callbacks: UnityCallback) {
        val type = MediaPermissionType.valueOf(mediaType)
        type?.let {
            val activity = getActivity()
            val preferences = PreferenceManager.getDefaultSharedPreferences(activity?.applicationContext)
            val editor = preferences.edit()
            editor.putBoolean(requestedPermissionSharedKey(type.permissionName), true).apply()

            requestPermission( type.permissionName, PERMISSIONS_REQUEST_CODE, object : IPermissionCallback {
                override fun onPermission(granted: Boolean) {
                    if (granted) {
                        callbacks.InvokeSucces("Permission ${type.permissionName} granted.")
                    } else {
                        callbacks.InvokeError("Permission ${type.permissionName} NOT granted.")
                    }
                }
            })
        } ?: run {
            callbacks.InvokeError("Couldn't find permission type with value: $mediaType")
        }
    }

    /**
     * Asks for the missing ones of two fixed permissions in one dialog. No result is stored, so no
     * callback follows. Exceptions are only logged, and below API 23 nothing happens.
     */
    fun grantMeAllDangerousPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                val permissionsToRequest: LinkedList<String> = LinkedList()
                val dangerousPermissions: LinkedList<String> = LinkedList()

                dangerousPermissions.add(Manifest.permission.READ_PHONE_STATE);
                dangerousPermissions.add(Manifest.permission.GET_ACCOUNTS);

                for (permission in dangerousPermissions) {
                    val activity = getActivity()
                    // With no activity the comparison is null against GRANTED, so the permission
                    // is queued as missing.
                    if (activity?.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        permissionsToRequest.add(permission)

                    } else {
                        Log.w("PermissionsPlugin", "permission granted %s".format(permission))
                    }
                }

                // Nothing missing means no dialog is opened.
                if (permissionsToRequest.isEmpty()) {
                    return
                }

                getActivity()?.requestPermissions(permissionsToRequest.toTypedArray(), PERMISSIONS_REQUEST_CODE)
            } catch (ex: Exception) {
                Log.w("PermissionsPlugin", "Unable to query for permission: %s".format(ex.message))
            }
        }
    }

    fun checkPermission(permission: String): Boolean {
        val activity = getActivity()
        return activity?.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Reads the flag stored under the prefix plus the permission name; it is false if never set.
     */
    fun shouldShowRationaleDialog(permission: String): Boolean {
        val activity = getActivity()
        return PreferenceManager.getDefaultSharedPreferences(activity?.applicationContext)
            .getBoolean(requestedPermissionSharedKey(permission), false)
    }

    val PERMISSION_ASKED_KEY_PREFIX: String = "ALREADY_REQUESTED_PERMISSION_"

    /**
     * For example, the camera permission gives
     * ALREADY_REQUESTED_PERMISSION_android.permission.CAMERA.
     */
    private fun requestedPermissionSharedKey(permissionName: String) = PERMISSION_ASKED_KEY_PREFIX + permissionName

    /**
     * Runtime permissions exist only from API 23 (M). Below that they are granted at install, so
     * nothing is requested and the callback is told granted.
     */
    fun requestPermission(permission: String, requestedCode: Int, callback: IPermissionCallback) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            safeApiRequestPermission(permission, requestedCode, callback);
        } else {
            callback.onPermission(true)
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun safeApiRequestPermission(permission: String, requestedCode: Int, callback: IPermissionCallback) {

        var activity = getActivity()

        if (activity?.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            Log.d("PermissionsPlugin", "checkSelfPermission: true")
            // Both branches store the result before opening the dialog, so the outcome finds it.
            // No rationale UI is shown either way; only the logging differs.
            if (getActivity()?.shouldShowRequestPermissionRationale( permission) == true) {
                Log.d("PermissionsPlugin", "Should show explanation popup")
                val result = PermissionRequestResult(callback, requestedCode)
                permissions.add(result)
                Log.d("PermissionsPlugin", "Show permission popup rationale!")
                ActivityCompat.requestPermissions(getActivity()!!, arrayOf(permission), requestedCode)
            } else {
                // Only this branch saves the NEED_TO_REQUEST_PERMISSION_AGAIN flag.
                val preferences = PreferenceManager.getDefaultSharedPreferences(getActivity()!!.applicationContext)
                preferences
                    .edit()
                    .putBoolean("NEED_TO_REQUEST_PERMISSION_AGAIN", true)
                    .apply()
                val result = PermissionRequestResult(callback, requestedCode)
                permissions.add(result)
                Log.d("PermissionsPlugin", "Show permission popup!")
                ActivityCompat.requestPermissions(getActivity()!!, arrayOf(permission), requestedCode)
            }
        } else {
            // Already granted: nothing is requested, and the callback is told so at once.
            callback.onPermission(true)
        }
    }

    /**
     * Every stored result gets the outcome, and each filters by its own request code; the ones
     * answered are then dropped, so a later request's outcome does not reach them again. An empty
     * permissions array only logs, so no callback runs.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (permissions.isNotEmpty()) {
            // The parameter shadows the field, so this.permissions is the stored list.
            for(result in this.permissions) {
                result.onRequestPermissionsResult(requestCode, grantResults)
            }
            // Removal comes after the loop, since removing while iterating the LinkedList with
            // for-in would throw ConcurrentModificationException.
            this.permissions.removeAll { it.requestedCode == requestCode }
        } else {
            Log.w("PermissionsPlugin", "ERROR: Permissions is Empty! RequestCode: $requestCode Permissions: $permissions GrantResults: $grantResults")
        }
    }

    /**
     * MICROPHONE and SPEECH share RECORD_AUDIO, so they share one asked flag and one grant.
     */
    enum class MediaPermissionType(val value: Int, val permissionName: String) {
        CAMERA(0, Manifest.permission.CAMERA),
        MICROPHONE(1, Manifest.permission.RECORD_AUDIO),
        ALBUM(2, Manifest.permission.WRITE_EXTERNAL_STORAGE),
        SPEECH(3, Manifest.permission.RECORD_AUDIO);

        companion object {
            /**
             * Matches the value field, not the ordinal, and returns null when nothing matches,
             * e.g. for 4. Callers turn that null into false or an error.
             */
            fun valueOf(value: Int) = values().firstOrNull { it.value == value }
        }
    }
}
