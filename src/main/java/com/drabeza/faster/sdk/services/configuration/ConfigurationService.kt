/*
 * Holds the SDK configuration in a lazily created singleton. A preset configuration wins;
 * otherwise the JSON kept in internal storage is parsed with Moshi, and defaults are used when
 * neither is available. Whatever is chosen is written back to storage at construction, so later
 * launches without a preset reuse it.
 */
package com.drabeza.faster.sdk.services.configuration

import android.content.Context
import com.drabeza.faster.sdk.analytics.service.AnalyticsService
import com.drabeza.faster.sdk.configuration.FasterConfiguration
import com.drabeza.faster.sdk.services.storage.Storage
import com.drabeza.faster.sdk.services.storage.StorageService
import com.drabeza.faster.sdk.services.storage.StorageType
import com.drabeza.faster.sdk.util.Log
import com.squareup.moshi.Moshi

internal class ConfigurationService private constructor(
    presetConfiguration: FasterConfiguration? = null,
    storage: StorageService,
    moshi: Moshi
    ) {

    companion object {
        private const val CONFIGURATION_KEY = "faster_configuration"

        private var instance: ConfigurationService? = null
        /**
         * Later calls return the existing instance and ignore their presetConfiguration.
         */
        fun getInstance(context: Context, presetConfiguration: FasterConfiguration? = null): ConfigurationService {
            instance = instance ?: ConfigurationService(
                presetConfiguration,
                StorageService.getInstance(context),
                AnalyticsService.moshi)

            return instance!!
        }
    }

    private val configurationJsonAdapter = moshi.adapter(FasterConfiguration::class.java)
    /**
     * A parse error falls back to defaults, and a missing value or null parse result becomes null,
     * which the outer elvis also turns into defaults.
     */
    private var configuration: FasterConfiguration = (presetConfiguration ?: storage.take(StorageType.INTERNAL).get(CONFIGURATION_KEY).let {
        if (it != null) try {
            configurationJsonAdapter.fromJson(it)
        } catch (ex: Exception) {
            Log.error("Error on parsing json to FasterConfiguration", ex)
            FasterConfiguration()
        } else null
    }) ?: FasterConfiguration()

    init {
        // Persisting here means a preset replaces any previously stored configuration.
        storage.take(StorageType.INTERNAL).put(CONFIGURATION_KEY, configurationJsonAdapter.toJson(configuration))
        Log.info("HTTP configuration \t\t [ Base URL : ${configuration.http.baseUrl}]\t [ Timeout (seconds): connect: ${configuration.http.connectTimeout} | read: ${configuration.http.readTimeout} | write: ${configuration.http.writeTimeout}]")
        Log.info("Session configuration \t [ Session Inactivity (milliseconds): ${configuration.session.sessionInactivity}]")
    }

    /**
     * These accessors expose sections of the configuration, which is never reassigned after
     * construction.
     */
    fun feature() = configuration.feature
    fun http() = configuration.http
    fun session() = configuration.session
}
