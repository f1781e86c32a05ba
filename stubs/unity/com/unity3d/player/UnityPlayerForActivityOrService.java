/*
 * Stand-in for Unity's player bridge com.unity3d.player.UnityPlayerForActivityOrService: only the
 * members PlayerBase and MouseActivity call. It runs no engine: its frame layout is a plain black
 * view, and it logs (tag "Unity") each lifecycle call and every event injected into it, so a test
 * can see what reached the player. The pom compiles it with the app's own classes, as this build
 * has no engine; on a phone Unity's own class comes from the APK or from files/unity-dex/classes.jar.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayerForActivityOrService {

    private static final String TAG = "Unity";

    private final FrameLayout frame;

    public UnityPlayerForActivityOrService(Context context, IUnityPlayerLifecycleEvents events) {
        // The engine would draw into a surface here; the stand-in shows black.
        frame = new FrameLayout(context);
        frame.setBackgroundColor(Color.BLACK);
        // Focusable like the engine's view, so key events are routed to it.
        frame.setFocusable(true);
        frame.setFocusableInTouchMode(true);
        Log.i(TAG, "player created");
    }

    public FrameLayout getFrameLayout() {
        return frame;
    }

    /** The event as the engine would take it; always taken. */
    public boolean injectEvent(InputEvent event) {
        Log.i(TAG, "event " + event);
        return true;
    }

    public void onPause() { Log.i(TAG, "pause"); }
    public void onResume() { Log.i(TAG, "resume"); }
    public void onStart() { Log.i(TAG, "start"); }
    public void onStop() { Log.i(TAG, "stop"); }
    public void destroy() { Log.i(TAG, "destroy"); }
    public void lowMemory() { Log.i(TAG, "low memory"); }
    public void windowFocusChanged(boolean hasFocus) { Log.i(TAG, "focus " + hasFocus); }
    public void configurationChanged(Configuration config) { Log.i(TAG, "configuration " + config); }
    public void newIntent(Intent intent) { Log.i(TAG, "intent " + intent); }
}
