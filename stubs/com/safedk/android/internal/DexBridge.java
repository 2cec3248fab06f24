/*
 * Stand-in for SafeDK's application hook (not served): it only notes that the application started.
 */
package com.safedk.android.internal;

import android.content.Context;

public final class DexBridge {

    private DexBridge() {
    }

    public static void appClassOnCreateBefore(Context context) {
        com.safedk.android.utils.Logger.d("SafeDK: appClassOnCreateBefore " + context.getPackageName());
    }
}
