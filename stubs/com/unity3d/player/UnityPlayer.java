// Stand-in for Unity's player: the game engine that loads this plug-in. Only the members the
// plug-in uses; each message to a game object is printed on one line and kept for its caller.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    public static Activity currentActivity;
    public static final List<String> messages = new ArrayList<>();

    /**
     * Only prints and records; Unity invokes the game object's method.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String line = gameObject + " " + methodName + " " + message;
        System.out.println(line);
        messages.add(line);
    }
}
