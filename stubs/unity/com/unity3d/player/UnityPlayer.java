package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/*
 * Stand-in for Unity's player, which supplies this class in a Unity build. It holds the
 * current activity and writes each message for a GameObject as one log line under "UnityPlayer".
 */
public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Unlike Unity's player, no GameObject method is called here.
        Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
    }
}
