// Stand-in for the Unity player, the host that loads this plug-in in a game: only the two members
// that the plug-in uses. Messages are logged instead of reaching the game's scripts.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + ": " + message);
    }
}
