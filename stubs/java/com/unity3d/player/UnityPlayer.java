package com.unity3d.player;

/**
 * Stand-in for the Unity engine's player class, which the game ships in place of this file. It
 * prints each message that the SDK sends a game object.
 */
public class UnityPlayer {

    /**
     * Only prints the message, unlike Unity, where this calls the named method on the named game
     * object.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + " " + message);
    }
}
