/*
 * Wraps the FasterAnalytics SDK as a singleton that Unity calls into. start configures the SDK
 * with location auto-collection off. When the SDK reports onStart, it keeps the instance, attaches
 * the given session properties and calls the optional listener. Every other method goes through
 * that stored instance with null-safe calls. Before that point they make no call, and the device
 * getters return an empty string. logEvent turns Unity's string parameters into a typed event
 * through UnityGenericEventBuilder before registering it.
 */
package com.drabeza.playkids.pkcore.analytics.faster

import android.content.Context

import com.drabeza.faster.sdk.analytics.FasterAnalytics
import com.drabeza.faster.sdk.analytics.FasterAnalyticsListener
import com.drabeza.faster.sdk.analytics.FeatureConfiguration

import java.util.HashMap
import java.util.Locale
import java.util.logging.Level

object FasterAnalyticsPlugin {
    var fasterAnalytics: FasterAnalytics? = null

    fun start(context: Context, properties: Map<String, String>, initializedListener: (() -> Unit)?) {

        val fasterAnalyticsConfig = FasterAnalytics.configure(featureConfiguration = FeatureConfiguration(
            autocollectLocationStatus = false))

        fasterAnalyticsConfig.start(context, true, Level.OFF, object : FasterAnalyticsListener {
            override fun onStart(fasterAnalytics: FasterAnalytics) {
                // Storing the instance here is what lets every other method reach the SDK; until
                // it runs they fall through their null-safe calls.
                this@FasterAnalyticsPlugin.fasterAnalytics = fasterAnalytics
                this@FasterAnalyticsPlugin.fasterAnalytics?.session?.putProperties(properties)
                initializedListener?.invoke()
            }

            // On failure fasterAnalytics stays null and initializedListener is never invoked.
            override fun onFailure(throwable: Throwable) { }
        })
    }

    fun setUserId(accountId: String?) {
        // A null accountId makes no call to the session at all.
        accountId?.let {
            fasterAnalytics?.session?.updateUserId(accountId)
        }
    }

    fun updatePushToken(token: String) {
        fasterAnalytics?.device?.updatePushToken(token)
    }

    fun logEvent(eventName: String, parameters: HashMap<String, String>, eventRevision: Int) {
        val event = UnityGenericEventBuilder(
            eventName = eventName,
            parameters = parameters,
            eventRevision = eventRevision
        ).build()

        fasterAnalytics?.event?.register(event)
    }

    fun getSystem() = fasterAnalytics?.device?.get()?.system ?: ""

    fun getSystemVersion() = fasterAnalytics?.device?.get()?.systemVersion ?: ""

    fun getManufacturer() = fasterAnalytics?.device?.get()?.manufacturer ?: ""

    fun getDeviceModel() = fasterAnalytics?.device?.get()?.deviceModel ?: ""

    fun getSdkVersion() = fasterAnalytics?.device?.get()?.sdkVersion ?: ""

    fun getVendorId() = fasterAnalytics?.device?.get()?.vendorId ?: ""

    fun getAdvertisingId() = fasterAnalytics?.device?.get()?.advertisingId ?: ""

    fun getPushToken() = fasterAnalytics?.device?.get()?.pushToken ?: ""

    fun getCloudId() = fasterAnalytics?.device?.get()?.cloudId ?: ""

    fun getCarrierId() = fasterAnalytics?.device?.get()?.carrierId ?: ""

    fun getTimeZone() = fasterAnalytics?.device?.get()?.timezone ?: ""

    fun getLanguage() = fasterAnalytics?.device?.get()?.language ?: ""

    /**
     * Unlike the other getters, this reads the JVM default locale, so it returns a value even
     * before start.
     */
    fun getCountry() = Locale.getDefault().country ?: ""

    /**
     * Kotlin's toString on a null receiver yields the text "null", so this and getSessionId return
     * "null" rather than an empty string before start.
     */
    fun getDeviceId() = fasterAnalytics?.device?.get()?.id.toString()

    fun getSessionId() = fasterAnalytics?.session?.get()?.id.toString()
}
