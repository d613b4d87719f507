/*
 * Stand-in for Unity's player, the engine that loads this plug-in and is not part of this build.
 * UnitySendMessage only prints, to the log under the tag UnityPlayer, what the plug-in sends to the
 * game.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + ": " + message);
    }
}
