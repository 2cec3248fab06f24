/*
 * Holds one pending permission request's callback and request code, and turns a matching result
 * into a single granted or denied callback.
 */
package com.drabeza.playkids.voxel.plugins.permission

import android.content.pm.PackageManager
import android.util.Log

import com.drabeza.playkids.voxel.interfaces.IPermissionCallback

class PermissionRequestResult(private val callback: IPermissionCallback?, val requestedCode: Int) {

    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        // Results for another code are ignored, so the callback waits for its own.
        if (requestCode != requestedCode) return

        // Only a single granted entry counts as granted; an empty or longer array is denied.
        if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            callback?.onPermission(true)
            Log.w("PermissionsPlugin", "Request Granted")
        } else {
            callback?.onPermission(false)
            Log.w("PermissionsPlugin", "Request Denied")
        }
    }
}
