/*
 * Stand-in for Unity's player (com.unity3d.player.UnityPlayer), which the game host provides on a
 * device. Only what the plug-ins read or call: the current activity and UnitySendMessage, which
 * logs each message and keeps it, in order, for the host code that runs the scripts' part.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Messages delivered so far, each as {gameObject, method, message}. */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
        messages.add(new String[] {gameObject, method, message});
    }
}
