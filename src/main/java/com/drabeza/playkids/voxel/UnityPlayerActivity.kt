package com.drabeza.playkids.voxel

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.drabeza.playkids.voxel.plugins.permission.PermissionsPlugin
import com.drabeza.playkids.voxel.utils.PushHandler
import com.unity3d.player.UnityPlayer

/**
 * The launcher activity: it hosts the Unity player and hands on what only an activity receives,
 * permission results and the push data of its launching or new intent.
 */
class UnityPlayerActivity : Activity() {

    companion object {
        fun sendMessageToUnity(objectName: String, methodName: String, message: String?) {
            UnityPlayer.UnitySendMessage(objectName, methodName, message)
        }
    }

    private lateinit var unityPlayer: UnityPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        unityPlayer = UnityPlayer(this)
        setContentView(unityPlayer)
        PushHandler.handlePushData(intent.extras)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        PushHandler.handlePushData(intent.extras)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionsPlugin.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
