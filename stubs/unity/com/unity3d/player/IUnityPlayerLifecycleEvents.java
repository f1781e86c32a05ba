/*
 * Stand-in for Unity's com.unity3d.player.IUnityPlayerLifecycleEvents: the listener the player is
 * built with, as PlayerBase implements it. On the compile and test class path only; on a phone
 * Unity's own classes take its place.
 */
package com.unity3d.player;

public interface IUnityPlayerLifecycleEvents {
    /** The player was unloaded and the activity may step back. */
    void onUnityPlayerUnloaded();

    /** The game asked to quit. */
    void onUnityPlayerQuitted();
}
