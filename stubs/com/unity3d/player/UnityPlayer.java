// Stand-in for Unity's player (Unity is not rebuilt): each message to the scene is logged under one tag.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";

    public static void UnitySendMessage(String gameObject, String method, String text) {
        // Unity would call the named method on the scene object, but this stub only logs.
        Log.i(TAG, gameObject + "." + method + "(" + text + ")");
    }
}
