/*
 * Stand-in for the Unity engine's player: a plain view for the activity to show, and
 * UnitySendMessage logs each message so that a run shows what reached Unity.
 */
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public static final String TAG = "UnityPlayer";

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
        System.out.println("[Unity] " + gameObject + "." + method + "(\"" + message + "\")");
    }
}
