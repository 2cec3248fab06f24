/*
 * Passes whether the audience includes under-age users straight to the Facebook ads SDK's
 * AdSettings.
 */
package com.drabeza.playkids.pkcore.ads

import com.facebook.ads.AdSettings

object AdsConfigPlugin {
    fun setMixedAudience(isUnderAge: Boolean) {
        AdSettings.setMixedAudience(isUnderAge)
    }

    fun setHasUserConsent(hasConsent: Boolean) {
    }
}
