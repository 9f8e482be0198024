/*
 * Stand-in for Unity's engine player, which is not rebuilt here. It holds the activity that hosts
 * the game and, in place of the engine's scripts, writes each message sent to them as one log line
 * under the tag "UnitySendMessage": "gameObject.method: message".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnitySendMessage", gameObject + "." + method + ": " + message);
    }
}
