/*
 * Thin Unity-facing wrapper over FirebaseCrashlytics for breadcrumb logs, custom keys, the user id
 * and non-fatal reports, echoing most calls to Logcat.
 */
package com.drabeza.playkids.voxel.plugins

import android.util.Log

import com.google.firebase.crashlytics.FirebaseCrashlytics

object CrashlyticsPlugin : UnityPlugin() {

    fun log(tag: String, msg: String){
        val crashlytics = FirebaseCrashlytics.getInstance()
        crashlytics.log("I/$tag: $msg")
        Log.d("Crashlytics","Log: $tag-$msg")
    }

    fun logException(title:String,msg:String,stack:String){
        val crashlytics = FirebaseCrashlytics.getInstance()
        val e = Throwable(stack)
        e.stackTrace = arrayOf(StackTraceElement(msg, title, title, 0))
        crashlytics.recordException(e)
        Log.d("Crashlytics","LogException: $stack")
    }

    fun setUserId(id:String){
        val crashlytics = FirebaseCrashlytics.getInstance()
        crashlytics.setUserId(id)
    }

    fun setString(key:String,value:String){
        val crashlytics = FirebaseCrashlytics.getInstance()
        crashlytics.setCustomKey(key,value)
        Log.d("Crashlytics","SetString: $key-$value")
    }

}
