// A plain stand-in for Unity's UnityPlayer, the host that loads this plug-in: it holds the current
// activity and writes the messages sent to Unity's scripts to the log.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    static final String TAG = "Unity";

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(TAG, gameObject + " " + methodName + " " + message);
    }
}
