/*
 * Base class for Robolectric tests that start MouseActivity in a landscape 780x360dp setup, with
 * two shadows installed: one turns libcore's symlink call into a real filesystem link, the other
 * returns a test-set thermal headroom from PowerManager. Before each test the app's native library
 * folder is pointed at the JVM's java.library.path and the shared pad state is cleared, because
 * PadState's buffer is static and outlives a test. start() then builds and resumes a fresh
 * activity and runs the main looper. The remaining helpers stage the files the game reads, find
 * views, send touches and read pad bits and the "Unity" log.
 */
package dev.valledex.shell;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

/** Starts MouseActivity as the app does, with the files the game reads staged in its folders. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land", shadows = {ShellHost.Links.class, ShellHost.Heat.class})
public abstract class ShellHost {

    /** The JVM has no libcore: symlinks are made as the phone's kernel makes them. */
    @Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
    public static class Links extends ShadowLinux {
        @Implementation
        public void symlink(String oldPath, String newPath) throws ErrnoException {
            try {
                // symlink takes (target, link) while Files.createSymbolicLink takes (link,
                // target), so the two paths swap places here.
                Files.createSymbolicLink(Paths.get(newPath), Paths.get(oldPath));
            } catch (IOException e) {
                // Every IOException, whatever its cause, reaches the caller as EEXIST.
                throw new ErrnoException("symlink", OsConstants.EEXIST);
            }
        }
    }

    /** The phone's thermal headroom, as the test sets it. */
    @Implements(PowerManager.class)
    public static class Heat extends ShadowPowerManager {
        /**
         * Volatile so that a value set by the test thread is seen by any other thread that reads
         * the headroom; tests put NaN back when done.
         */
        static volatile float headroom = Float.NaN;

        @Implementation
        protected float getThermalHeadroom(int forecastSeconds) {
            return headroom;
        }
    }

    Application app;
    ActivityController<MouseActivity> controller;

    @Before
    public void host() {
        app = RuntimeEnvironment.getApplication();
        // The APK's library folder: the native stand-ins the build made.
        app.getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
        // Offset 32 holds the in-game flag (TouchControlsViewTest sets it to 1 for in game), so 0
        // starts every test in the menu state.
        PadState.buffer().putInt(32, 0);
        PadState.releaseAll();
    }

    MouseActivity start() {
        // Each call builds a new activity and replaces controller, so a test can call start()
        // again to rerun startup against changed files.
        controller = Robolectric.buildActivity(MouseActivity.class).setup();
        // Runs the work that startup posted to the main looper, so its effects are visible before
        // start() returns.
        idle();
        return controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Polls, running posted work, until the condition holds (at most ten seconds). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        // The condition is checked before any sleep, so a condition that already holds returns at
        // once; otherwise each round waits 50 ms, then runs posted work, until ten seconds have
        // passed.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            idle();
        }
    }

    File ext(String path) {
        return new File(app.getExternalFilesDir(null), path);
    }

    File files(String path) {
        return new File(app.getFilesDir(), path);
    }

    static File write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("launcher", Context.MODE_PRIVATE);
    }

    /** data.apk with the guid the engine's data carries, and the aa folder. */
    void stageData(String guid) throws IOException {
        ext("aa/StandaloneWindows64").mkdirs();
        // data.apk is a zip whose single entry holds the guid; the aa/StandaloneWindows64 folder
        // is made first so aa exists beside it.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ext("data.apk")))) {
            zip.putNextEntry(new ZipEntry("assets/bin/Data/unity_app_guid"));
            zip.write(guid.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A build of the game's code on the phone, as BuildInstallation leaves it. */
    void stagePhoneBuild(String id, String metadata) throws IOException {
        write(files("pkg/lib/arm64/libil2cpp.so"), "code");
        write(files("pkg/il2cpp/Metadata/global-metadata.dat"), metadata);
        // The .built marker holding the build id is written last, after the library and the
        // Metadata it stands for.
        write(files("pkg/.built"), id);
    }

    static TouchControlsView controls(MouseActivity activity) {
        return find(activity.getWindow().getDecorView(), TouchControlsView.class);
    }

    // Depth-first search that checks v itself first and returns the first match it meets, or null
    // when the tree has none.
    static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static ControlsLayout.Control control(TouchControlsView view, String id) {
        // Returns null for an id the layout lacks, and callers then dereference it.
        for (ControlsLayout.Control c : view.getLayout().controls) if (c.id.equals(id)) return c;
        return null;
    }

    /** A finger on the screen at view coordinates, through the activity as the window sends it. */
    static void touch(MouseActivity activity, View view, int action, float x, float y) {
        int[] loc = new int[2];
        view.getLocationInWindow(loc);
        long now = SystemClock.uptimeMillis();
        // dispatchTouchEvent expects window coordinates, so the view's offset in the window is
        // added; for example, a view at (0, 24) touched at (100, 50) gets (100, 74).
        MotionEvent e = MotionEvent.obtain(now, now, action, x + loc[0], y + loc[1], 0);
        activity.dispatchTouchEvent(e);
        e.recycle();
    }

    static float[] centre(TouchControlsView view, ControlsLayout.Control c) {
        // Control positions are fractions of the view size: x 0.25 on an 800 px wide view gives
        // 200 px.
        return new float[] {c.x * view.getWidth(), c.y * view.getHeight()};
    }

    static boolean pressed(int bit) {
        // Offset 0 of the buffer is an int bitmask with one bit per button, so bit 3 tests the
        // mask 0b1000.
        return (PadState.buffer().getInt(0) & (1 << bit)) != 0;
    }

    /** Whether the player stand-in logged a line containing the text. */
    static boolean playerGot(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }
}
