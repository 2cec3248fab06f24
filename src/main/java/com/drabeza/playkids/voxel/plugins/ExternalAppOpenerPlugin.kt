/*
 * Starts another app from Unity and reports the result back through sendMessageToUnity. Every
 * entry of intentExtras is sent as an extra, and its FROM_APP entry also becomes the intent's data
 * URI.
 */
package com.drabeza.playkids.voxel.plugins

import android.content.Intent
import android.net.Uri

import com.drabeza.playkids.voxel.UnityPlayerActivity
import com.safedk.android.utils.Logger

object ExternalAppOpenerPlugin : UnityPlugin() {

    fun callExternalApp(callbackObjectName: String, callbackSuccessMethodName: String, callbackErrorMethodName: String, externalAppPackageName: String, intentExtras: HashMap<String, String>) {
        // Uses the package's launch intent; if the package has no launcher entry or no activity is
        // held, it falls back to a plain ACTION_VIEW intent resolved from the data URI.
        var callIntent: Intent = getActivity()?.packageManager?.getLaunchIntentForPackage(externalAppPackageName) ?: Intent(Intent.ACTION_VIEW)
        callIntent.setData(Uri.parse(intentExtras.get("FROM_APP")))
        // setFlags replaces any flags on the launch intent, leaving only NEW_TASK.
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        for ((key, value) in intentExtras) {
            callIntent.putExtra(key, value)
        }

        try {
            getActivity()!!.let {
                Logger.d("SafeDK-Special|SafeDK: Call> Lcom/drabeza/playkids/voxel/UnityPlayerActivity;->startActivity(Landroid/content/Intent;)V")
                it.startActivity(callIntent)
            }
            // Reached only if startActivity did not throw; an exception such as no matching
            // activity, or no activity held, goes to the error method instead.
            UnityPlayerActivity.sendMessageToUnity(
                callbackObjectName,
                callbackSuccessMethodName,
                ""
            )
        } catch (e: Exception) {
            UnityPlayerActivity.sendMessageToUnity(
                callbackObjectName,
                callbackErrorMethodName,
                e.message
            )
        }
    }
}
