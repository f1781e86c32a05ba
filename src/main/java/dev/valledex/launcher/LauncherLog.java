package dev.valledex.launcher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The launcher's log.
 *
 * Two sinks, same lines. logcat always, and a file in getExternalFilesDir() so
 * a log can be pulled from a device that cannot reach adb. The file is
 * size-capped (rotated once) and one line per event.
 *
 * A listener is optional; when one is set, every line is also handed to it on
 * the main thread.
 */
public final class LauncherLog {

    /**
     * Logcat tag for every line. The file sink has no tag and starts each line with a timestamp
     * instead.
     */
    private static final String TAG = "MouseLauncher";
    private static final long MAX_BYTES = 512 * 1024;

    public interface Listener { void onLine(String line); }

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static File file;
    private static Listener listener;

    private LauncherLog() {}

    public static synchronized void init(Context context) {
        // Only the first successful init sets the file. Later calls do nothing, so the rotation
        // check runs at most once per process.
        if (file != null) return;
        File dir = context.getExternalFilesDir(null);
        // With no external files dir, file stays null and lines go to logcat only. A later init
        // call can try again.
        if (dir == null) return;
        file = new File(dir, "launcher.log");
        // Size is checked only here, so the file can grow past MAX_BYTES while the process runs.
        // The result of renameTo is ignored.
        if (file.length() > MAX_BYTES) {
            // Keep one old generation.
            file.renameTo(new File(dir, "launcher.old.log"));
        }
    }

    public static void setListener(Listener l) { listener = l; }

    public static void log(String line) { log(line, null); }

    public static synchronized void log(String line, Throwable error) {
        if (error == null) Log.i(TAG, line); else Log.w(TAG, line, error);

        String text = line + (error == null ? "" : ": " + describe(error));

        if (file != null) {
            // Opened in append mode and closed per line, so each event is on disk once log
            // returns.
            try (FileWriter w = new FileWriter(file, true)) {
                // A new formatter is made for each line. The stamp has no year.
                String stamp = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(new Date());
                w.write(stamp + " " + text + "\n");
            } catch (Exception ignored) {
                // A failed write must not take anything else down.
            }
        }

        // Read once into a local so the posted lambda uses the listener seen now, even if
        // setListener changes it before the post runs.
        Listener l = listener;
        if (l != null) main.post(() -> l.onLine(text));
    }

    /**
     * Unwrap to the root cause and return its message, or its class name when
     * it has none.
     */
    public static String describe(Throwable error) {
        Throwable root = error;
        while (root.getCause() != null && root.getCause() != root) root = root.getCause();
        String message = root.getMessage();
        return message == null || message.isEmpty() ? root.getClass().getSimpleName() : message;
    }
}
