/*
 * Sets up frame generation and frame pacing through the native bridge library. Its files live
 * under a framegen folder in the app's files directory. start() reads the launcher's preferences:
 * a multiplier below 2, or no DLL, means pacing only. Otherwise the bridge is loaded and install()
 * gets the DLL path, status file and settings. Only when install reports success is the fastest
 * display mode at the current resolution requested.
 */
package dev.valledex.shell;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.RandomAccessFile;

public final class FrameGen {

    private FrameGen() {}

    private static final String TAG = "MouseFG";

    /**
     * 64 MiB, that is 67,108,864 bytes.
     */
    public static final long MAX_DLL_BYTES = 64L * 1024 * 1024;

    private static File dir(Context context) {
        // Created on every call, so any path handed out has an existing folder.
        File d = new File(context.getFilesDir(), "framegen");
        //noinspection ResultOfMethodCallIgnored
        d.mkdirs();
        return d;
    }

    public static File dll(Context context) {
        return new File(dir(context), "Lossless.dll");
    }

    /** The status file handed to the native engine. */
    public static File statusFile(Context context) {
        return new File(dir(context), "status");
    }

    public static boolean hasDll(Context context) {
        File f = dll(context);
        // An empty file counts as no DLL.
        return f.isFile() && f.length() > 0;
    }

    /** Checks the DOS stub's 'MZ' and the PE signature at the e_lfanew offset
     *  it points to. */
    public static boolean isPeFile(File f) {
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            // Shorter than 64 bytes cannot hold the DOS header whose pointer sits at 0x3C.
            if (raf.length() < 64) return false;
            byte[] head = new byte[2];
            raf.readFully(head);
            if (head[0] != 'M' || head[1] != 'Z') return false;
            raf.seek(0x3C);
            // readInt is big-endian and the PE field is little-endian, so the bytes are reversed:
            // stored bytes 80 00 00 00 read as 0x80000000 and become 0x80, offset 128.
            int peOff = Integer.reverseBytes(raf.readInt());
            // The offset must lie past the 64-byte DOS header and leave room for the four
            // signature bytes.
            if (peOff < 0x40 || peOff > raf.length() - 4) return false;
            raf.seek(peOff);
            byte[] sig = new byte[4];
            raf.readFully(sig);
            return sig[0] == 'P' && sig[1] == 'E' && sig[2] == 0 && sig[3] == 0;
        } catch (Exception e) {
            // A file that cannot be opened or read is treated as not a PE file.
            return false;
        }
    }

    private static native boolean install(String dll, String statusFile,
                                          int multiplier, float flow,
                                          boolean performance, boolean fp16);

    private static native boolean installPacing();

    // Opens the game's libunity.so ahead of time.
    private static native boolean preloadEngine(String libraryPath);

    /**
     * Frame multiplier; start() treats a missing value as 0, frame generation off, and passes at
     * most 4.
     */
    public static final String KEY_MULTIPLIER = "fg_multiplier";

    /**
     * Flow as a whole percent; the default 75 reaches install() as 0.75.
     */
    public static final String KEY_FLOW = "fg_flow";

    public static final String KEY_PERFORMANCE = "fg_performance";

    public static final String KEY_FP16 = "fg_fp16";

    /** Loads the bridge and preloads the game's libunity.so. */
    private static void load(Activity activity) {
        // Throws if the bridge library is missing; both callers catch any Throwable and only log
        // it.
        System.loadLibrary("mousefg");
        preloadEngine(new File(activity.getApplicationContext().getApplicationInfo().nativeLibraryDir,
                "libunity.so").getAbsolutePath());
    }

    /** Loads the bridge and starts frame pacing only. */
    private static void startPacing(Activity activity) {
        try {
            load(activity);
            installPacing();
        } catch (Throwable t) {
            Log.e(TAG, "frame pacing not started: " + t);
        }
    }

    static void start(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(
                "launcher", Activity.MODE_MULTI_PROCESS);
        // For example 1 or the default 0 gives pacing only, 3 passes 3, and 6 is cut to 4.
        int multiplier = prefs.getInt(KEY_MULTIPLIER, 0);
        File status = statusFile(activity);
        if (multiplier < 2) {
            // Frame generation is off: drop any old status and only pace frames.
            status.delete();
            startPacing(activity);
            return;
        }
        if (!hasDll(activity)) {
            Log.w(TAG, "frame generation is on but there is no Lossless.dll: "
                    + "choose it in the launcher");
            status.delete();
            startPacing(activity);
            return;
        }
        try {
            load(activity);
            if (install(
                    dll(activity).getAbsolutePath(),
                    status.getAbsolutePath(),
                    Math.min(multiplier, 4),
                    prefs.getInt(KEY_FLOW, 75) / 100f,
                    prefs.getBoolean(KEY_PERFORMANCE, true),
                    prefs.getBoolean(KEY_FP16, true))) {
                // Only once frame generation is installed.
                fastestRefresh(activity);
            }
        } catch (Throwable t) {
            Log.e(TAG, "frame generation not started: " + t);
        }
    }

    /** Asks for the fastest display mode at the current resolution. */
    private static void fastestRefresh(Activity activity) {
        // Only modes with the current physical width and height are considered, and only a
        // strictly higher rate replaces the pick, so among equal rates the first one listed wins;
        // with none faster the current mode is requested again.
        Display display = activity.getWindowManager().getDefaultDisplay();
        Display.Mode current = display.getMode();
        Display.Mode fastest = current;
        for (Display.Mode m : display.getSupportedModes()) {
            if (m.getPhysicalWidth() == current.getPhysicalWidth()
                    && m.getPhysicalHeight() == current.getPhysicalHeight()
                    && m.getRefreshRate() > fastest.getRefreshRate()) {
                fastest = m;
            }
        }
        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        attrs.preferredDisplayModeId = fastest.getModeId();
        activity.getWindow().setAttributes(attrs);
        Log.i(TAG, "display mode " + fastest.getRefreshRate() + " Hz");
    }
}
