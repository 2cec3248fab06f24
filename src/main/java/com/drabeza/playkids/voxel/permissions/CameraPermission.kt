/*
 * Camera permission helper for Unity that checks the camera grant and asks for it through
 * PermissionsPlugin, with this object as the callback. Devices below Marshmallow are treated as
 * already granted. The UnityCallback given to askCameraPermission is stored and used when
 * onPermission reports the user's choice.
 */
package com.drabeza.playkids.voxel.permissions

import android.Manifest
import android.os.Build
import android.util.Log

import com.drabeza.playkids.voxel.interfaces.IPermissionCallback
import com.drabeza.playkids.voxel.interfaces.UnityCallback
import com.drabeza.playkids.voxel.plugins.UnityPlugin
import com.drabeza.playkids.voxel.plugins.permission.PermissionsPlugin

object CameraPermission : UnityPlugin(), IPermissionCallback {
    /**
     * Only one pending request is tracked; a second askCameraPermission call replaces the callback
     * before the first answer arrives.
     */
    internal var unityCallbacks : UnityCallback?= null

    val REQUEST_CODE = 1

    fun isCameraPermissionAlreadyAsked(): Boolean {
        return PermissionsPlugin.shouldShowRationaleDialog(Manifest.permission.CAMERA)
    }

    fun hasCameraPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only need to request permission in Android Marshmallow (API 23)
            // and above
            PermissionsPlugin.checkPermission(Manifest.permission.CAMERA)
        } else {
            // Permission does not need to be requested. Permission granted by default.
            true
        }
    }

    fun askCameraPermission(callbacks : UnityCallback) {
        unityCallbacks = callbacks
        PermissionsPlugin.requestPermission(Manifest.permission.CAMERA, REQUEST_CODE,this)
    }


    override fun onPermission(granted: Boolean) {
        if(unityCallbacks !=null){
            if(granted){
                unityCallbacks!!.InvokeSucces("User Authorized")
            }
            else{
                // A refusal also goes to the success method; Unity tells the two outcomes apart by
                // this message.
                unityCallbacks!!.InvokeSucces("User not authorized")
            }
        }
        else {
            Log.e("CameraPermission", "Unitycallback must not be null!" )
        }
    }
}
