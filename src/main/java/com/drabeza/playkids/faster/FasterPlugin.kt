/*
 * Bridges game-side calls to the Faster analytics SDK. start configures and launches the SDK, and
 * its onStart callback stores the instance in faster and tags AppsFlyer with the device and
 * session ids. Every other method reads that stored instance through safe calls. Until onStart has
 * run, or if the SDK reports failure, setUserId and logEvent do nothing and the device getters
 * return an empty string. getCountry reads the default Locale instead, so it does not depend on
 * start.
 */
package com.drabeza.playkids.faster

import android.content.Context
import com.appsflyer.AppsFlyerLib
import com.drabeza.faster.sdk.Faster
import com.drabeza.faster.sdk.FasterListener
import com.drabeza.faster.sdk.configuration.FeatureConfiguration
import com.drabeza.playkids.faster.analytics.UnityGenericEventBuilder
import com.drabeza.playkids.voxel.plugins.UnityPlugin
import java.util.HashMap
import java.util.Locale
import java.util.logging.Level

object FasterPlugin : UnityPlugin() {

    /**
     * Null until onStart assigns it, and it stays null after onFailure, which keeps all dependent
     * calls as no-ops.
     */
    var faster: Faster? = null

    fun start(context: Context) {
        Faster.configure(
                feature = FeatureConfiguration(false)
        ).start(
                context = context,
                isDebugging = true,
                logLevel = Level.OFF,
                listener = object : FasterListener {
                    override fun onStart(faster: Faster) {
                        FasterPlugin.faster = faster

                        // setting appsflyer on the top of our sessionId
                        val deviceId = faster.analytics.device.get()?.id
                        val sessionId = faster.analytics.session.get()?.id
                        AppsFlyerLib.getInstance().setCustomerUserId("fstr_device_id=$deviceId;fstr_session_id=$sessionId")
                    }

                    // Nothing is stored here, so faster keeps its previous value, which is null on
                    // a first start.
                    override fun onFailure(throwable: Throwable) {
                        // failures are ignored
                    }
                }
        )
    }

    /**
     * Silently dropped if the SDK has not started yet; it is not queued for later.
     */
    fun setUserId(accountId: String) {
        faster?.analytics?.session?.updateUserId(accountId)
    }

    fun logEvent(eventName: String, parameters: HashMap<String, String>, eventRevision: Int) {
        // The event is built before the null check on faster, so a malformed parameter value still
        // throws even when the SDK is not running.
        val event = UnityGenericEventBuilder(eventName, parameters, eventRevision).build()
        faster?.analytics?.event?.register(event)
    }

    fun getSystem(): String {
        // Like the getters below, this falls back to an empty string when the SDK, the device
        // record or the field is missing.
        return faster?.analytics?.device?.get()?.system ?: ""
    }

    fun getSystemVersion(): String {
        return faster?.analytics?.device?.get()?.systemVersion ?: ""
    }

    fun getManufacturer(): String {
        return faster?.analytics?.device?.get()?.manufacturer ?: ""
    }

    fun getDeviceModel(): String {
        return faster?.analytics?.device?.get()?.deviceModel ?: ""
    }

    fun getSdkVersion(): String {
        return faster?.analytics?.device?.get()?.sdkVersion ?: ""
    }

    fun getVendorId(): String {
        return faster?.analytics?.device?.get()?.vendorId ?: ""
    }

    fun getAdvertisingId(): String {
        return faster?.analytics?.device?.get()?.advertisingId ?: ""
    }

    fun getPushToken(): String {
        return faster?.analytics?.device?.get()?.pushToken ?: ""
    }

    fun getCloudId(): String {
        return faster?.analytics?.device?.get()?.cloudId ?: ""
    }

    fun getCarrierId(): String {
        return faster?.analytics?.device?.get()?.carrierId ?: ""
    }

    fun getTimeZone(): String {
        return faster?.analytics?.device?.get()?.timezone ?: ""
    }

    fun getLanguage(): String {
        return faster?.analytics?.device?.get()?.language ?: ""
    }

    fun getCountry(): String {
        // Independent of the SDK; Locale.getDefault().country may itself be an empty string when
        // the locale has no region.
        return Locale.getDefault().country ?: ""
    }
}
