package dev.valledex.shell;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayerForActivityOrService;

import java.io.File;
import java.lang.reflect.Method;

/**
 * The player activity as Unity's own one is: it creates the engine's player, shows its view and
 * passes the lifecycle and the input on to it. When the APK carries no engine, Unity's Java
 * classes are first added from the prepared jar.
 */
public class PlayerBase extends Activity {

    private static final String TAG = "ValleDex";

    /** The engine's player; created in onCreate, before a subclass reads it. */
    protected UnityPlayerForActivityOrService mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // The player class must be loadable before it is first used below.
        if (!engineInApk()) addUnityClasses();
        // The listener is made only now: PlayerBase itself names no Unity type in its declaration,
        // so it loads before addUnityClasses has added them.
        mUnityPlayer = new UnityPlayerForActivityOrService(this, new IUnityPlayerLifecycleEvents() {
            @Override
            public void onUnityPlayerUnloaded() {
                PlayerBase.this.onUnityPlayerUnloaded();
            }

            @Override
            public void onUnityPlayerQuitted() {
                PlayerBase.this.onUnityPlayerQuitted();
            }
        });
        setContentView(mUnityPlayer.getFrameLayout());
        mUnityPlayer.getFrameLayout().requestFocus();
    }

    /**
     * Asks the package manager rather than getApplicationInfo(): by now the staging may have
     * pointed the library folder at the symlink folder, which holds a staged engine too.
     */
    private boolean engineInApk() {
        try {
            String dir = getPackageManager().getApplicationInfo(getPackageName(), 0).nativeLibraryDir;
            return dir != null && GameCode.engineInApk(new File(dir));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Adds the prepared jar of Unity's classes to the app's class loader. */
    private void addUnityClasses() {
        File jar = GameCode.unityDex(this);
        // Without the jar there is nothing to add; the player class must then come with the app.
        if (!jar.isFile()) {
            Log.w(TAG, "no " + jar + "; Unity's classes must come with the app");
            return;
        }
        try {
            // BaseDexClassLoader.addDexPath appends the jar's dex to the loader's own path, so
            // the classes resolve through the same loader as the app's.
            Method add = Class.forName("dalvik.system.BaseDexClassLoader")
                    .getDeclaredMethod("addDexPath", String.class);
            add.setAccessible(true);
            add.invoke(getClassLoader(), jar.getAbsolutePath());
            Log.i(TAG, "Unity's classes from " + jar);
        } catch (Exception e) {
            Log.e(TAG, "could not add Unity's classes from " + jar + ": " + e);
        }
    }

    /** The player has unloaded: step back as Unity's activity does. */
    public void onUnityPlayerUnloaded() {
        moveTaskToBack(true);
    }

    public void onUnityPlayerQuitted() {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        mUnityPlayer.newIntent(intent);
    }

    @Override
    protected void onDestroy() {
        mUnityPlayer.destroy();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mUnityPlayer.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mUnityPlayer.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mUnityPlayer.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.onResume();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only a critical level frees the engine's memory, as Unity's activity does.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) mUnityPlayer.lowMemory();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key events with several characters go to the engine directly, as Unity's activity does.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE) return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    // Input that no view took goes to the engine.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }
}
