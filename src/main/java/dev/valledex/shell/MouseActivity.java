package dev.valledex.shell;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.system.Os;
import android.util.Log;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The game's player activity: stages the game data and native libraries before the engine
 * starts, and adds on-screen controls, tabletop support and controller rumble on top of it.
 */
public class MouseActivity extends PlayerBase {

    private static final String TAG = "ValleDex";

    /** On-screen touch controls, or null when they are turned off. */
    private TouchControlsView controls;
    private FrameLayout overlay;
    private boolean pausedForEdit;
    private boolean resumed;

    /** True while the screen is released to follow the sensor for the upright tabletop pose. */
    private boolean upright;
    /** Unity's requested orientation, remembered so the upright turn can be undone. */
    private int engineOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;

    /** Tabletop support; added when the launcher setting allows it. */
    private TabletopMode tabletop;

    /** Set while controller input is flowing; the controls hide until the next touch. */
    private boolean controlsHiddenForPad;

    private InGameControlsEditor editor;
    /** Routes rumble to a connected controller. */
    private ControllerRumble rumble;

    /** The folder our libraries are symlinked in; reported through [#getApplicationInfo]. */
    private String nativeDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Diagnostics and staging come first, before the engine begins to load its libraries.
        Diag.start(getExternalFilesDir(null));
        // super.onCreate starts the engine, which loads its libraries and reads the game data. The
        // APK paths, the library path and the preloaded sound engine must already be in place by
        // then, so the staging steps come first.
        stageData();
        stageCode();
        FrameGen.start(this);
        HeatControl.start(this);
        super.onCreate(savedInstanceState);
        fullScreen();

        // Hide the system bars again whenever they become visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().getDecorView().setOnApplyWindowInsetsListener((v, insets) -> {
                if (insets.isVisible(WindowInsets.Type.statusBars())
                        || insets.isVisible(WindowInsets.Type.navigationBars())) {
                    // Posted rather than called, so the bars are hidden after this inset pass, not
                    // from inside it.
                    v.post(this::fullScreen);
                }
                return v.onApplyWindowInsets(insets);
            });
        }
        // The controller state is told the game view's size on every layout.
        mUnityPlayer.getFrameLayout().addOnLayoutChangeListener(
                (v, left, top, right, bottom, ol, ot, or, ob) ->
                        PadState.view(right - left, bottom - top));
        // An "off" marker in the layout folder turns the on-screen controls off.
        if (!new File(ControlsLayout.dir(this), "off").exists()) {
            addControls();
        }
        // Tabletop support is a setting made in the launcher.
        if (getSharedPreferences("launcher", MODE_MULTI_PROCESS).getBoolean("tabletop", true)) {
            addTabletop();
        }
        rumble = new ControllerRumble(this);
        rumble.start();
    }

    /**
     * Vibrator requests coming from the game's native code are answered with the rumble target,
     * or with a controller's vibrator when there is none.
     */
    @Override
    public Object getSystemService(String name) {
        if (Context.VIBRATOR_SERVICE.equals(name)) logVibratorCaller();
        if (Context.VIBRATOR_SERVICE.equals(name) && calledFromNative()) {
            // The lock makes the rumble lookup happen at most once even if several threads ask at
            // the same time. A null result is remembered too, and later requests then go straight
            // to the pad fallback.
            synchronized (this) {
                if (!rumbleTried) {
                    rumbleTried = true;
                    rumbleTarget = ControllerRumble.target(
                            (Vibrator) super.getSystemService(name));
                }
                if (rumbleTarget != null) return rumbleTarget;
            }
            // No rumble target: fall back to the pad's vibrator, if there is one.
            Vibrator pad = ControllerRumble.padVibrator();
            if (pad != null) return pad;
        }
        return super.getSystemService(name);
    }

    /** The vibrator handed to native callers, looked up once. */
    private Vibrator rumbleTarget;
    private boolean rumbleTried;

    private int vibratorCallsLogged;

    /** Logs who asks for the vibrator, for the first eight requests. */
    private void logVibratorCaller() {
        // Logging stops after eight calls, so repeated lookups do not flood the log.
        if (vibratorCallsLogged >= 8) return;
        vibratorCallsLogged++;
        StackTraceElement[] s = new Throwable().getStackTrace();
        StringBuilder sb = new StringBuilder("rumble: vibrator asked for on ")
                .append(Thread.currentThread().getName())
                .append(", native caller ").append(calledFromNative(1))
                .append(", stack");
        // Starts at 1 to skip this method and logs at most five frames.
        for (int i = 1; i < Math.min(s.length, 6); i++) sb.append(" | ").append(s[i]);
        Log.i(TAG, sb.toString());
    }

    /** Whether this request originated in native code (stack sampling; rare path). */
    private static boolean calledFromNative() {
        return calledFromNative(1);
    }

    /**
     * Frames counted from the top: s[0] is this method, s[1]…s[frame] are helpers, s[frame + 1] is
     * getSystemService and s[frame + 2] is whoever asked for the service. Called via
     * calledFromNative(), frame 1 makes s[3] the asking frame. A stack too short to reach that
     * frame counts as native.
     */
    private static boolean calledFromNative(int frame) {
        StackTraceElement[] s = new Throwable().getStackTrace();
        // Skips this frame, the given number of helper frames and the service method itself,
        // then checks whether the frame below is native.
        return s.length <= frame + 2 || s[frame + 2].isNativeMethod();
    }

    private void addTabletop() {
        View content = findViewById(android.R.id.content);
        content.setBackgroundColor(Color.BLACK);
        tabletop = new TabletopMode(this, content, mUnityPlayer.getFrameLayout(),
                new TabletopMode.Host() {
                    @Override public void onTabletopChanged(boolean enabled) { loadControls(); }
                    @Override public void setUprightAllowed(boolean allowed) {
                        MouseActivity.this.setUpright(allowed);
                    }
                });
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // While upright, the game's request is only remembered, and applied when upright ends.
        engineOrientation = requestedOrientation;
        if (!upright) super.setRequestedOrientation(requestedOrientation);
    }

    /** Let the screen follow the sensor while upright, or give orientation back to the game. */
    private void setUpright(boolean upright) {
        if (this.upright == upright) return;
        // The game's current request is saved before the sensor takes over. While upright, the
        // override below only records later requests, so the latest one is restored when upright
        // ends.
        if (upright) engineOrientation = getRequestedOrientation();
        this.upright = upright;
        // Goes through super so the override does not record FULL_SENSOR as the game's
        // orientation.
        super.setRequestedOrientation(upright ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                : engineOrientation);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back ends editing and does not reach the game.
        if (editor != null && editor.isEditing() && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) editor.finish(true);
            return true;
        }
        noticePad(event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Sticks and triggers travel as motion events.
        noticePad(event);
        return super.dispatchGenericMotionEvent(event);
    }

    /** Hides the controls when a controller is used; a touch brings them back. */
    private void noticePad(InputEvent event) {
        if (controls == null || controlsHiddenForPad || editor.isEditing()) return;
        int src = event.getSource();
        // The source must contain all bits of SOURCE_GAMEPAD or of SOURCE_JOYSTICK. Touch and
        // keyboard sources never hide the controls.
        if ((src & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD
                && (src & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK) {
            return;
        }
        if (event instanceof MotionEvent) {
            // Ignore small deflections such as stick drift.
            MotionEvent m = (MotionEvent) event;
            float max = 0f;
            int[] axes = {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z,
                    MotionEvent.AXIS_RZ, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y,
                    MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_BRAKE,
                    MotionEvent.AXIS_GAS};
            for (int a : axes) max = Math.max(max, Math.abs(m.getAxisValue(a)));
            // Axis values run up to 1 in magnitude, so a stick or trigger must pass 40% of its
            // travel. A pad key event hides the controls without this check.
            if (max < 0.4f) return;
        }
        controlsHiddenForPad = true;
        // Pressed on-screen keys are released before the view goes away, so none stays held down
        // in the game.
        controls.releaseAll();
        controls.setVisibility(View.GONE);
        editor.setButtonVisible(false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only a new touch brings the controls back. The event still goes on to the views below,
        // so that touch reaches the controls and the game.
        if (controlsHiddenForPad && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            controlsHiddenForPad = false;
            controls.setVisibility(View.VISIBLE);
            editor.setButtonVisible(true);
        }
        return super.dispatchTouchEvent(event);
    }

    /** Adds the on-screen controls and their editor above the game. */
    private void addControls() {
        overlay = new FrameLayout(this);
        overlay.setFitsSystemWindows(true);
        controls = new TouchControlsView(this);
        controls.setKeySink(this::injectKey);
        overlay.addView(controls,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        editor = new InGameControlsEditor(this, overlay, controls, new InGameControlsEditor.Host() {
            @Override public void onEditingChanged(boolean editing) {
                if (mUnityPlayer == null) {
                    return;
                }
                // pausedForEdit keeps repeated callbacks from pausing or resuming the player
                // twice. The player resumes only while the activity itself is resumed.
                if (editing && !pausedForEdit) {
                    pausedForEdit = true;
                    mUnityPlayer.onPause();
                } else if (!editing && pausedForEdit) {
                    pausedForEdit = false;
                    if (resumed) mUnityPlayer.onResume();
                }
            }
            @Override public void reload() { loadControls(); }
        });
        addContentView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loadControls();
    }

    /** Loads the normal layout, or the tabletop layout below the fold when in tabletop mode. */
    private void loadControls() {
        if (controls == null) return;
        // Save the layout being edited before it is replaced.
        if (editor != null && editor.isEditing() && controls.getLayout() != null) {
            controls.getLayout().save(this);
        }
        TabletopGeometry tt = tabletop != null ? tabletop.geometry() : null;
        if (tt == null) {
            controls.setFold(-1, -1);
            controls.setLayout(ControlsLayout.load(this));
            return;
        }
        // The top of the control area as a fraction of the controls view, measured from the
        // view's position in the window.
        int[] loc = new int[2];
        controls.getLocationInWindow(loc);
        int viewH = controls.getHeight();
        float fraction;
        if (viewH > 0) {
            // For example, with areaTop 1200, the view at y = 100 and a height 2200, fraction =
            // (1200 - 100) / 2200 = 0.5.
            fraction = (tt.areaTop - loc[1]) / (float) viewH;
        } else {
            // Not laid out yet: use the window height instead.
            fraction = tt.areaTop / (float) tt.windowH;
            viewH = tt.windowH;
        }
        controls.setFold(tt.gameBottom, tt.areaTop);
        controls.setLayout(ControlsLayout.load(this, ControlsLayout.PROFILE_TABLETOP, fraction));
    }

    /** Sends a key from the on-screen controls to the game as a virtual keyboard event. */
    private void injectKey(int keyCode, boolean down) {
        if (mUnityPlayer == null) return;
        long now = SystemClock.uptimeMillis();
        // Each event has the same down and event time and a repeat count of 0. The flags and the
        // VIRTUAL_KEYBOARD device mark it as coming from a soft keyboard.
        mUnityPlayer.injectEvent(new KeyEvent(now, now,
                down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP,
                keyCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE,
                InputDevice.SOURCE_KEYBOARD));
    }

    /** Immersive sticky: bars hide and only reappear for a deliberate edge swipe. */
    private void fullScreen() {
        Window w = getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        // Let the game draw into display cutouts.
        lp.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        w.setAttributes(lp);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            w.setDecorFitsSystemWindows(false);
            WindowInsetsController c = w.getInsetsController();
            if (c != null) {
                c.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                c.hide(WindowInsets.Type.systemBars());
            }
        } else {
            w.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a dialog or the notification shade, can leave the
        // bars showing, so they are hidden again.
        if (hasFocus) fullScreen();
    }

    @Override
    protected void onResume() {
        resumed = true;
        super.onResume();
        fullScreen();
        if (tabletop != null) tabletop.onResume();
    }

    @Override
    protected void onPause() {
        // Editing is ended first, while the controls and player are still live, and held keys are
        // released before the game pauses.
        if (editor != null) editor.finish(true);
        resumed = false;
        if (controls != null) controls.releaseAll();
        if (tabletop != null) tabletop.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (tabletop != null) tabletop.onDestroy();
        if (rumble != null) rumble.stop();
        HeatControl.stop();
        super.onDestroy();
    }

    private File phoneBuild() {
        return GameCode.phoneBuild(this);
    }

    /**
     * Chooses the native libraries the engine will load: a phone-built libil2cpp, a staged
     * engine, and either the game's Wwise sound engine or our own replacement. When any of
     * them is used, a library folder of symlinks is made and put first on the library path.
     */
    private void stageCode() {
        if (apkNativeDir == null) {
            apkNativeDir = getApplicationContext().getApplicationInfo().nativeLibraryDir;
        }
        File phoneBuilt = phoneBuild();
        File wwise = new File(getFilesDir(), "wwise");
        boolean wwisePresent = new File(wwise, WWISE[0]).isFile()
                || new File(apkNativeDir, WWISE[0]).isFile();
        // Wwise is used only when it is present and the player asks for it.
        boolean want = wwisePresent && GameCode.wantsWwise(this);
        // Loading our own Wwise copies needs the files-dir copy. When Wwise is wanted but only the
        // APK carries it, nothing is preloaded here and nullWwise stays null.
        boolean wwiseActive = want && new File(wwise, WWISE[0]).isFile();
        // A staged engine is used only when the APK does not carry one.
        File engine = GameCode.engineInApk(new File(apkNativeDir)) || !GameCode.engineStaged(this)
                ? null : GameCode.engineDir(this);
        // Our own sound engine stands in when Wwise is not used.
        File nullWwise = !want
                ? firstOf(new File(apkNativeDir, GameCode.BUILTIN_SOUND),
                        new File(apkNativeDir, GameCode.SILENT_SOUND))
                : null;

        if (phoneBuilt != null || wwiseActive || engine != null || nullWwise != null) {
            File dir = nativeFolder(phoneBuilt,
                        wwiseActive ? wwise : null, engine, nullWwise);
            if (dir != null) {
                nativeDir = dir.getAbsolutePath();
                getApplicationContext().getApplicationInfo().nativeLibraryDir = nativeDir;
                preferNativeDirs(Collections.singletonList(nativeDir));
                Log.i(TAG, (phoneBuilt != null ? "game code built on this phone" : "game code from the APK")
                        + ": findLibrary(\"il2cpp\") -> " + real(findLibrary("il2cpp")));
            }
        }

        // Load our own sound engine before the engine starts.
        if (nullWwise != null) {
            // When the library folder exists, the replacement is loaded through its link named
            // WWISE[0], that is, under the Wwise engine's file name rather than its own.
            File lib = nativeDir != null ? new File(nativeDir, WWISE[0]) : nullWwise;
            try {
                System.load(lib.getAbsolutePath());
                Log.i(TAG, "sound engine: our own (" + real(lib.getPath()) + ")");
            } catch (Throwable t) {
                Log.e(TAG, "sound engine: could not load our own " + lib + ": " + t);
            }
        }

        // Load the Wwise libraries that are present.
        if (wwiseActive) {
            for (String name : WWISE) {
                File lib = new File(wwise, name);
                if (lib.isFile()) {
                    try {
                        System.load(lib.getAbsolutePath());
                        Log.i(TAG, "sound engine: loaded " + lib);
                    } catch (Throwable t) {
                        Log.e(TAG, "sound engine: could not load " + lib + ": " + t);
                    }
                }
            }
        }

        stageIl2cppData(phoneBuilt);
    }

    /** The Wwise libraries; the first one is also the name our own sound engine answers to. */
    private static final String[] WWISE = {
        "libAkUnitySoundEngine.so",
        "libMasteringSuite.so",
        "libAkMotion.so",
    };

    /**
     * Static and set only once, so it keeps the APK's own library folder. stageCode later
     * overwrites the application's nativeLibraryDir with the symlink folder, and a later activity
     * in the same process would otherwise read that folder back as the source.
     */
    private static String apkNativeDir;

    /**
     * Builds a fresh folder with a symlink for every library of the APK, with the phone-built
     * code, the staged engine and the chosen sound engine standing in for the APK's copies.
     * wwiseDir: the folder of Wwise libraries, or null when Wwise is not used.
     */
    private File nativeFolder(File phoneBuilt, File wwiseDir, File engine, File nullWwise) {
        try {
            File dir = new File(getFilesDir(), "nativelibs");
            dir.mkdirs();
            // Os.symlink fails when the link path already exists, so links from an earlier run are
            // removed first. File.delete removes a link, not the library it points to.
            File[] old = dir.listFiles();
            if (old != null) for (File f : old) f.delete();
            // Later entries replace earlier ones of the same name.
            Map<String, File> links = new TreeMap<>();
            File[] natives = new File(apkNativeDir).listFiles();
            if (natives == null) throw new IOException("cannot list " + apkNativeDir);
            for (File lib : natives) links.put(lib.getName(), lib);
            if (phoneBuilt != null) links.put("libil2cpp.so",
                    new File(phoneBuilt, "lib/arm64/libil2cpp.so"));
            if (engine != null) for (String n : GameCode.ENGINE) links.put(n, new File(engine, n));
            if (nullWwise != null) links.put(WWISE[0], nullWwise);
            if (wwiseDir != null) for (String lib : WWISE) {
                if (new File(wwiseDir, lib).isFile()) links.put(lib, new File(wwiseDir, lib));
            }
            for (Map.Entry<String, File> lib : links.entrySet()) {
                Os.symlink(lib.getValue().getAbsolutePath(), new File(dir, lib.getKey()).getAbsolutePath());
            }
            return dir;
        } catch (Exception e) {
            Log.e(TAG, "could not make the library folder: " + e);
            return null;
        }
    }

    private static File firstOf(File a, File b) {
        // libmousesound.so is preferred, and libmousesilent.so is used only when it is missing.
        return a.isFile() ? a : b.isFile() ? b : null;
    }

    private static String real(String path) {
        try { return path == null ? "null" : new File(path).getCanonicalPath(); }
        catch (IOException e) { return path; }
    }

    /** Reports our library folder once it has been made. */
    @Override
    public ApplicationInfo getApplicationInfo() {
        ApplicationInfo info = super.getApplicationInfo();
        // The same ApplicationInfo that stageCode changed is kept in step, so every caller sees
        // the symlink folder once it exists.
        if (nativeDir != null) info.nativeLibraryDir = nativeDir;
        return info;
    }

    /** Puts directories at the front of the class loader's native library search path. */
    private void preferNativeDirs(List<String> dirs) {
        try {
            ClassLoader loader = getApplicationContext().getClassLoader();
            Field pathField = Class.forName("dalvik.system.BaseDexClassLoader")
                    .getDeclaredField("pathList");
            pathField.setAccessible(true);
            Object pathList = pathField.get(loader);
            Field elementsField = pathList.getClass().getDeclaredField("nativeLibraryPathElements");
            elementsField.setAccessible(true);
            // Only the length before the call is kept, so the entries that addNativePath appends
            // can be told apart from the existing ones.
            int originalLength = Array.getLength(elementsField.get(pathList));
            // addNativePath appends the new entries; rotate them to the front in a fresh array.
            Method addNative = pathList.getClass().getDeclaredMethod("addNativePath", Collection.class);
            addNative.setAccessible(true);
            addNative.invoke(pathList, dirs);
            Object current = elementsField.get(pathList);
            int currentLength = Array.getLength(current);
            if (currentLength == originalLength) return;
            // Rotation by originalLength puts the appended entries first and keeps the rest in
            // their order. With 3 old entries and 1 new one (length 4), reordered[0] = current[3]
            // and reordered[1] = current[0]. A new array is built in place of the existing one;
            // when nothing was appended, the path is left alone.
            Object reordered = Array.newInstance(current.getClass().getComponentType(), currentLength);
            for (int i = 0; i < currentLength; i++) {
                Array.set(reordered, i, Array.get(current, (i + originalLength) % currentLength));
            }
            elementsField.set(pathList, reordered);
        } catch (Exception e) {
            Log.e(TAG, "could not add " + dirs + " to the library path: " + e);
        }
    }

    /** Where the class loader thinks a library lives (null = not found). */
    private String findLibrary(String name) {
        try {
            Method m = ClassLoader.class.getDeclaredMethod("findLibrary", String.class);
            m.setAccessible(true);
            return (String) m.invoke(getApplicationContext().getClassLoader(), name);
        } catch (Exception e) {
            return "<unavailable: " + e + ">";
        }
    }

    /** Marker in the il2cpp data folder holding the id of the phone build staged there. */
    static final String PHONE_BUILD_MARKER = ".phone-build";

    /**
     * With a phone build, copies its il2cpp Metadata and Resources into the il2cpp data folder
     * and records the build and data.apk's unity_app_guid, so the copy happens once per build.
     * Without one, removes the markers of an earlier phone build.
     */
    private void stageIl2cppData(File phoneBuilt) {
        try {
            File apk = new File(getExternalFilesDir(null), "data.apk");
            File il2cpp = new File(getExternalFilesDir(null), "il2cpp");
            File buildMarker = new File(il2cpp, PHONE_BUILD_MARKER);
            File guidFile = new File(il2cpp, "unity.ver");

            // Without a phone build, only the markers are removed, so a later phone build copies
            // its data again.
            if (phoneBuilt == null) {
                if (!buildMarker.exists()) return;
                guidFile.delete();
                buildMarker.delete();
                Log.i(TAG, "il2cpp data: back to the copy in data.apk (the engine unpacks it again)");
                return;
            }

            String build = readText(new File(phoneBuilt, ".built"));
            String guid = null;
            try (ZipFile zip = new ZipFile(apk)) {
                ZipEntry entry = zip.getEntry("assets/bin/Data/unity_app_guid");
                if (entry != null) {
                    try (InputStream in = zip.getInputStream(entry)) {
                        guid = new String(readAll(in), "UTF-8");
                    }
                }
            }
            // Without the guid, nothing is copied or marked, and the existing data stays as it is.
            if (guid == null || guid.isEmpty()) {
                Log.e(TAG, "il2cpp data: data.apk has no unity_app_guid; the phone-built code will not match its metadata");
                return;
            }
            // The copy is skipped only when both the build id and data.apk's guid match. A new
            // phone build or new game data each force a fresh copy.
            if (build.equals(readText(buildMarker)) && guid.equals(readText(guidFile))) {
                Log.i(TAG, "il2cpp data: already this phone's build");
                return;
            }

            // The markers are removed before copying, and the old Metadata and Resources files are
            // deleted. That way a copy that stops halfway never matches, and files of an earlier
            // build never remain beside the new ones.
            guidFile.delete();
            buildMarker.delete();
            long bytes = 0;
            for (String sub : new String[] {"Metadata", "Resources"}) {
                File dir = new File(il2cpp, sub);
                dir.mkdirs();
                File[] old = dir.listFiles();
                if (old != null) for (File f : old) f.delete();
                File[] files = new File(phoneBuilt, "il2cpp/" + sub).listFiles();
                if (files == null) continue;
                for (File src : files) {
                    try (InputStream in = new FileInputStream(src);
                         OutputStream out = new FileOutputStream(new File(dir, src.getName()))) {
                        // The copy buffer is 1 MiB (1 << 20 bytes). bytes totals everything
                        // copied, for the log.
                        byte[] buf = new byte[1 << 20];
                        for (int n; (n = in.read(buf)) > 0; ) { out.write(buf, 0, n); bytes += n; }
                    }
                }
            }
            // The markers are written last, so an interrupted copy is redone next time.
            writeText(guidFile, guid);
            writeText(buildMarker, build);
            Log.i(TAG, "il2cpp data: this phone's build put in " + il2cpp + " (" + bytes
                    + " bytes, id " + guid + ")");
        } catch (Exception e) {
            Log.e(TAG, "il2cpp data: could not stage: " + e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** The file's text, or "" when it cannot be read. */
    private static String readText(File f) {
        try (InputStream in = new FileInputStream(f)) {
            return new String(readAll(in), "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    private static void writeText(File f, String text) throws IOException {
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /** Points the loaded package's app directory at the given path. */
    private void redirectPackageCodePath(String standardPath) throws Exception {
        Context base = getApplicationContext();
        // The innermost base context is the ContextImpl that holds mPackageInfo.
        while (base instanceof ContextWrapper && ((ContextWrapper) base).getBaseContext() != null) {
            base = ((ContextWrapper) base).getBaseContext();
        }
        Field packageInfo = Class.forName("android.app.ContextImpl").getDeclaredField("mPackageInfo");
        packageInfo.setAccessible(true);
        Object loadedApk = packageInfo.get(base);
        Field appDir = Class.forName("android.app.LoadedApk").getDeclaredField("mAppDir");
        appDir.setAccessible(true);
        appDir.set(loadedApk, standardPath);
    }

    /** Adds the game data to the assets of this activity and of the application context. */
    private void addAssetPath(String path) {
        try {
            Method add = AssetManager.class.getDeclaredMethod("addAssetPath", String.class);
            add.setAccessible(true);
            add.invoke(getAssets(), path);
            // The path is added to both asset managers, so assets resolve through the activity and
            // through the application context.
            add.invoke(getApplicationContext().getAssets(), path);
        } catch (Exception e) {
            Log.e(TAG, "addAssetPath failed: " + e);
        }
    }

    /**
     * Makes data.apk in the external files folder appear as this app's APK: files/pkg/base.apk
     * links to it, the application's source paths and code path point at that link, and its
     * assets are added.
     */
    private void stageData() {
        File dataApk = new File(getExternalFilesDir(null), "data.apk");
        if (!dataApk.isFile()) {
            Log.e(TAG, "no game data at " + dataApk + "; the player will find nothing");
            return;
        }
        try {
            // Os.symlink fails on an existing path, so the old link is deleted before it is made
            // again.
            File apkFile = new File(getFilesDir(), "pkg/base.apk");
            apkFile.getParentFile().mkdirs();
            apkFile.delete();
            Os.symlink(dataApk.getAbsolutePath(), apkFile.getAbsolutePath());

            // files/aa links to the aa folder in the external files folder.
            File aa = new File(getExternalFilesDir(null), "aa");
            File topLink = new File(getFilesDir(), "aa");
            topLink.delete();
            Os.symlink(aa.getAbsolutePath(), topLink.getAbsolutePath());

            String standardPath = apkFile.getAbsolutePath();
            // The activity's and the application's ApplicationInfo are both updated, since either
            // may be the one consulted.
            ApplicationInfo[] infos = {
                getApplicationInfo(),
                getApplicationContext().getApplicationInfo(),
            };
            for (ApplicationInfo info : infos) {
                info.sourceDir = standardPath;
                info.publicSourceDir = standardPath;
            }

            redirectPackageCodePath(standardPath);

            addAssetPath(dataApk.getAbsolutePath());
            Log.i(TAG, "game data from " + dataApk + " (" + dataApk.length() + " bytes), code path "
                    + getPackageCodePath());
        } catch (Exception e) {
            Log.e(TAG, "could not stage game data: " + e);
        }
    }
}
