// Stand-in for Unity's UnityPlayer (the engine is not here): prints what Unity would deliver.
package com.unity3d.player;

public class UnityPlayer {
    /** Prints one line naming the GameObject, its method and the message that Unity would deliver. */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + methodName + "(" + message + ")");
    }
}
