/*
 * Treats a bundle as a push only if it has the message-id key. It logs each entry and passes any
 * urlScheme value to UrlSchemePlugin, returning whether the bundle was a push.
 */
package com.drabeza.playkids.voxel.utils

import android.os.Bundle
import android.util.Log

import com.drabeza.playkids.voxel.plugins.UrlSchemePlugin

object PushHandler {

    private val TAG = PushHandler::class.java.simpleName

    private const val GOOGLE_MESSAGE_ID_KEY = "google.message_id"
    private const val URL_SCHEME_KEY = "urlScheme"

    fun handlePushData(extras: Bundle?): Boolean {
        if (extras != null && extras.containsKey(GOOGLE_MESSAGE_ID_KEY)) {
            for (key in extras.keySet()) {
                // Non-string values come back null, so they are logged as null and never
                // registered.
                val value = extras.getString(key)
                Log.i(TAG, "Key: $key Value: $value")
                if (key == URL_SCHEME_KEY && value != null) {
                    UrlSchemePlugin.registerUrlScheme(value)
                }
            }
            return true
        }
        return false
    }
}
