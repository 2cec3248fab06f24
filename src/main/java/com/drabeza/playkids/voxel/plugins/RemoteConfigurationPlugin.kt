/*
 * Wraps Firebase Remote Config for Unity. init loads JSON defaults, optionally sets a debug fetch
 * interval and starts two fetches, with this object listening to both. Each completed fetch
 * triggers activate, after which getParameter reads the active values. init must run before any
 * other method, because the config field is lateinit.
 */
package com.drabeza.playkids.voxel.plugins

import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object RemoteConfigurationPlugin : OnCompleteListener<Void>, OnCanceledListener, OnFailureListener {

    private lateinit var mRemoteConfiguration: FirebaseRemoteConfig

    fun init(defaultConfigurationJson: String, cacheExpirationHours : Float, isDebugMode : Boolean) {
        mRemoteConfiguration = FirebaseRemoteConfig.getInstance()

        setDefaultConfiguration(defaultConfigurationJson)

        if(isDebugMode) {
            mRemoteConfiguration.setConfigSettingsAsync(
                FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(4200)
                    .build()
            )
        }
        // This fetch honours the configured minimum interval; the next fetch passes an explicit
        // cache expiration instead.
        mRemoteConfiguration.fetch()
            .addOnCompleteListener(this)
            .addOnCanceledListener(this)
            .addOnFailureListener(this)

        // Converts hours to seconds with truncation: 12 gives 43200, and 0.5 gives 1800.
        var cacheExpiration =  (((cacheExpirationHours * 60) * 60).toLong())

        mRemoteConfiguration.fetch(cacheExpiration)
            .addOnCompleteListener(this)
            .addOnCanceledListener(this)
            .addOnFailureListener(this)
    }

    fun getParameter(parameterId: String): String {
        return mRemoteConfiguration.getString(parameterId)
    }

    fun setDefaultConfiguration(defaultConfigurationJson: String) {
        val gson = Gson()
        val type = object : TypeToken<Map<String, Any>>() {}.type
        // Gson decodes JSON numbers in this map as Double values.
        val map: Map<String, Any> = gson.fromJson(defaultConfigurationJson, type)
        mRemoteConfiguration.setDefaultsAsync(map)
    }

    /**
     * Complete listeners run on success, failure or cancellation, so activate is called after each
     * of the two fetches, whatever its result.
     */
    override fun onComplete(task: Task<Void>) {
        mRemoteConfiguration.activate()
    }

    override fun onCanceled() {
    }

    override fun onFailure(e: Exception) {
    }
}
