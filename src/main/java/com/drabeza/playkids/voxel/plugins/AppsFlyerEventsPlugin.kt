/*
 * Starts the AppsFlyer SDK with a logging conversion listener and sends purchase and ad view or
 * click in-app events built as parameter maps. start stores the context used by every event and
 * preference call; before it runs, events and flag writes are skipped. A stored flag decides
 * whether the SDK filters data sharing with all partners.
 */
package com.drabeza.playkids.voxel.plugins

import android.content.Context
import com.appsflyer.AFInAppEventParameterName
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.drabeza.playkids.voxel.base.CustomAppsFlyerConversionListener

object AppsFlyerEventsPlugin : UnityPlugin() {

    private const val AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY"

    private const val AF_SHARED_PREFERENCES_KEY = "AF_shared_preferences"
    private const val AF_THIRD_PARTY_SHARED_KEY = "apps_flyer_third_party_shared_preferences"

    /**
     * Set only by start; the isInitialized checks below guard every reader, so calls made before
     * start do not throw.
     */
    lateinit var applicationContext: Context

    fun start(appContext: Context) {
        applicationContext = appContext
        val conversionListener: AppsFlyerConversionListener =
            CustomAppsFlyerConversionListener()

        AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionListener, applicationContext)
        // Reads the flag stored earlier, possibly in a previous run, so a
        // setEventDataSharedToThirdParty call changes the filter only at the next start.
        disableDataSharingWithPartnersIfNecessary()
    }

    fun logPurchaseEvent(price: Float, currency: String, contentId: String, contentType: String) {
        val afPurchaseEvent = "af_purchase"
        val afPurchaseEventMap: HashMap<String, Any> = HashMap()
        // The price goes in as a Float, and the currency is sent as its own parameter.
        afPurchaseEventMap[AFInAppEventParameterName.REVENUE] = price
        afPurchaseEventMap[AFInAppEventParameterName.CONTENT_TYPE] = contentType
        afPurchaseEventMap[AFInAppEventParameterName.CONTENT_ID] = contentId
        afPurchaseEventMap[AFInAppEventParameterName.CURRENCY] = currency

        logEvent(afPurchaseEvent, afPurchaseEventMap)
    }

    fun logAdViewEvent(adType: String) {
        val afAdEvent = "af_ad_view"
        val afAdEventMap: HashMap<String, Any> = HashMap()
        afAdEventMap["af_adrev_ad_type"] = adType

        logEvent(afAdEvent, afAdEventMap)
    }

    fun logAdClickEvent(adType: String) {
        val afAdEvent = "af_ad_click"
        val afAdEventMap: HashMap<String, Any> = HashMap()
        afAdEventMap["af_adrev_ad_type"] = adType

        logEvent(afAdEvent, afAdEventMap)
    }

    /**
     * Disable data sharing with partners unless sharing with third parties is allowed
     */
    fun disableDataSharingWithPartnersIfNecessary() {
        if (!isEventDataSharedWithThirdParty()) { AppsFlyerLib.getInstance().setSharingFilterForAllPartners() }
    }

    fun isEventDataSharedWithThirdParty(): Boolean {
        // Returns true both when the flag was never stored and when start has not run, so sharing
        // stays allowed unless it was explicitly set to false.
        return if (::applicationContext.isInitialized) applicationContext.getSharedPreferences(AF_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE).getBoolean(AF_THIRD_PARTY_SHARED_KEY, true) else true
    }

    /**
     * Set if data can be shared to third parties
     */
    fun setEventDataSharedToThirdParty(isShared: Boolean) {
        if (::applicationContext.isInitialized) {
            applicationContext.getSharedPreferences(AF_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE).edit().apply {
                putBoolean(AF_THIRD_PARTY_SHARED_KEY, isShared)
                apply()
            }
        }
    }

    private fun logEvent(inAppEventType: String, eventValue: HashMap<String, Any>) {
        if (::applicationContext.isInitialized) {
            // Events logged before start are dropped, not queued.
            AppsFlyerLib.getInstance().trackEvent(applicationContext, inAppEventType, eventValue)
        }
    }
}
