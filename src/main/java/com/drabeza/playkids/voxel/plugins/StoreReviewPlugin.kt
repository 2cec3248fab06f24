/*
 * Shows a three-button review dialog and reports the choice to a Unity object through
 * UnityPlayerActivity.sendMessageToUnity. The yes button also opens the given url with a view
 * intent.
 */
package com.drabeza.playkids.voxel.plugins

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.ContextThemeWrapper
import com.drabeza.playkids.voxel.R
import com.drabeza.playkids.voxel.UnityPlayerActivity

object StoreReviewPlugin : UnityPlugin() {

    /**
     * Each constant's message equals its own name, and that string is the payload sent to the
     * Unity callback.
     */
    enum class CallbackMessages( val message:String) {
        YesButtonSelected ("YesButtonSelected"),
        LaterButtonSelected  ("LaterButtonSelected"),
        NoButtonSelected ("NoButtonSelected")
    }

    fun askForReview(callbackObjectName: String,
                     callbackSuccessMethodName:String,
                     callbackErrorMethodName:String,
                     title: String,
                     message: String,
                     yesButton: String,
                     noButton: String,
                     laterButton: String,
                     url: String){
        // Yes and No both report to the success method, and only Later reports to the error
        // method. The No label goes on the neutral button and Later on the negative one.
        AlertDialog.Builder(ContextThemeWrapper(activity, R.style.BaseUnityTheme))
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(yesButton) { dialog, _ ->
                UnityPlayerActivity.sendMessageToUnity(callbackObjectName, callbackSuccessMethodName, CallbackMessages.YesButtonSelected.message)
                // Open the store url
                activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                // If activity is null the store launch is skipped, but the message has already
                // been sent and the dialog is still dismissed.
                dialog.dismiss()
            }
            .setNeutralButton(noButton) { dialog, _ ->
                UnityPlayerActivity.sendMessageToUnity(callbackObjectName, callbackSuccessMethodName, CallbackMessages.NoButtonSelected.message)
                dialog.dismiss()
            }
            .setNegativeButton(laterButton) { dialog, _ ->
                UnityPlayerActivity.sendMessageToUnity(callbackObjectName, callbackErrorMethodName, CallbackMessages.LaterButtonSelected.message)
                dialog.dismiss()
            }.show()
    }
}
