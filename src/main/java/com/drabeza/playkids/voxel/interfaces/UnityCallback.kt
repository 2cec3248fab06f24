/*
 * Bundles a Unity GameObject name with the names of its success and error methods, and sends a
 * string to one of them through UnityPlayer.UnitySendMessage.
 */
package com.drabeza.playkids.voxel.interfaces

import com.unity3d.player.UnityPlayer

class UnityCallback(objectCallbackName : String, successMethodName : String, errorMethodName : String) {

    internal var objectCallbackName = objectCallbackName
    internal var successMethodName = successMethodName
    internal var errorMethodName = errorMethodName

    fun InvokeSucces(success : String){
        UnityPlayer.UnitySendMessage(this.objectCallbackName, this.successMethodName, success)
    }
    fun InvokeError(error : String){
        UnityPlayer.UnitySendMessage(this.objectCallbackName,this.errorMethodName, error)
    }
}
