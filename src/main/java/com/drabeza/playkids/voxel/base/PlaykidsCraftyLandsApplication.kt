/*
 * Application class that installs MultiDex, starts Firebase and registers itself for activity
 * lifecycle callbacks. Those callbacks keep two static references that other code can read: the
 * activity most recently created, started or resumed, and the running UnityPlayerActivity, which
 * is cleared when a UnityPlayerActivity is destroyed.
 */
package com.drabeza.playkids.voxel.base

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.support.multidex.MultiDex

import androidx.multidex.MultiDexApplication

import com.google.firebase.FirebaseApp
import com.drabeza.playkids.voxel.UnityPlayerActivity
import com.safedk.android.internal.DexBridge
import com.safedk.android.utils.Logger

class PlaykidsCraftyLandsApplication : MultiDexApplication(), Application.ActivityLifecycleCallbacks {
    override fun onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/drabeza/playkids/voxel/base/PlaykidsCraftyLandsApplication;->onCreate()V")
        DexBridge.appClassOnCreateBefore(this)
        super.onCreate()
        FirebaseApp.initializeApp(this)
        // From here on, every activity lifecycle event reaches the overrides below, which fill the
        // companion fields.
        registerActivityLifecycleCallbacks(this);
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Runs after the base context is attached, so secondary dex files are loaded before
        // onCreate or any other class use.
        MultiDex.install(this)
    }

    companion object {
        /**
         * No callback resets this, so it keeps the last activity seen even after that activity
         * stops or is destroyed.
         */
        var currentActivity: Activity? = null
        var unityActivity: UnityPlayerActivity? = null
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStarted(activity: Activity) {
        currentActivity = activity
        if (activity is UnityPlayerActivity) {
              unityActivity = activity
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (activity is UnityPlayerActivity) {
            unityActivity = null
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
        if (activity is UnityPlayerActivity) {
            unityActivity = activity
        }
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        currentActivity = activity
        if (activity is UnityPlayerActivity) {
             unityActivity = activity
        }
    }
}
