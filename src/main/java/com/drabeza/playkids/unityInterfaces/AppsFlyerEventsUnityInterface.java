/*
 * Static methods forward each call unchanged to the single shared
 * `AppsFlyerEventsPlugin.INSTANCE`, covering purchase, ad view and ad click events and a flag for
 * sharing event data with third parties. Nothing is stored here; all state lives in that plugin
 * instance.
 */
package com.drabeza.playkids.unityInterfaces;

import com.drabeza.playkids.voxel.plugins.AppsFlyerEventsPlugin;

/**
 * Unity interface for {@link AppsFlyerEventsPlugin}.
 */
public class AppsFlyerEventsUnityInterface {

    public static void LogPurchaseEvent(float purchaseValue, String currency, String productId, String developerPayload) {
        AppsFlyerEventsPlugin.INSTANCE.logPurchaseEvent(purchaseValue, currency, productId, developerPayload);
    }

    public static void LogAdViewEvent(final String adUnit) {
        AppsFlyerEventsPlugin.INSTANCE.logAdViewEvent(adUnit);
    }

    public static void LogAdClickEvent(final String adUnit) {
        AppsFlyerEventsPlugin.INSTANCE.logAdClickEvent(adUnit);
    }

    /**
     * This class caches nothing, so each call asks the plugin again and reflects the latest value
     * it holds.
     */
    public static boolean IsSharingToThirdPartyPartners() {
        return AppsFlyerEventsPlugin.INSTANCE.isEventDataSharedWithThirdParty();
    }

    public static void SetSharingToThirdPartyPartners(final boolean sharing) {
        AppsFlyerEventsPlugin.INSTANCE.setEventDataSharedToThirdParty(sharing);
    }
}
