/*
 * Receives AppsFlyer attribution callbacks and only writes them to the debug log: each conversion
 * key with its value, or the failure message, while app-open attribution is ignored.
 */
package com.drabeza.playkids.voxel.base

import android.util.Log
import com.appsflyer.AppsFlyerConversionListener

class CustomAppsFlyerConversionListener : AppsFlyerConversionListener {

    override fun onConversionDataSuccess(conversionData: Map<String, Any>?) {
        // A null map logs nothing because of the safe calls.
        conversionData?.keys?.forEach {
            Log.d("AppsFlyer_5.4.3", "key:  $it +  = ${conversionData[it]}")
        }
    }

    override fun onConversionDataFail(errorMessage: String?) {
        Log.d("AppsFlyer_5.4.3", "error getting conversion data: $errorMessage")
    }

    override fun onAppOpenAttribution(conversionData: Map<String, String>?) {}

    override fun onAttributionFailure(errorMessage: String?) {
        Log.d("AppsFlyer_5.4.3", "error onAttributionFailure : $errorMessage")
    }
}
