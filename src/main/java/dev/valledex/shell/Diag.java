package dev.valledex.shell;

import android.util.Log;

import java.io.File;
import java.nio.file.Files;

/**
 * Dumps thread stacks on request through a native helper.
 */
final class Diag {

    /**
     * Receives the trimmed request contents, which are empty if the file could not be read.
     */
    static native void dumpThreads(String stacksPath);

    /**
     * Loads the native helper and checks every two seconds for a
     * {@code diag_stacks} request file in {@code dir}; its trimmed contents are
     * passed to {@link #dumpThreads} and the file is deleted.
     */
    static void start(File dir) {
        try { System.loadLibrary("mousediag"); } catch (Throwable t) {
            Log.e(TAG, "no libmousediag: " + t);
            return;
        }
        Thread watcher = new Thread(() -> {
            File request = new File(dir, "diag_stacks");
            while (true) {
                // An interrupt ends the watcher.
                try { Thread.sleep(2000); } catch (InterruptedException e) { return; }
                if (!request.isFile()) continue;
                String stacksPath;
                try {
                    // Decoded with the platform default charset.
                    stacksPath = new String(Files.readAllBytes(
                            request.toPath())).trim();
                } catch (Exception e) { stacksPath = ""; }
                // The request is deleted before dumping, so each request is handled once.
                request.delete();
                Log.i(TAG, "dumping threads: '" + stacksPath + "'");
                dumpThreads(stacksPath);
            }
        }, "MouseDiag");
        // A daemon thread does not keep the process alive.
        watcher.setDaemon(true);
        watcher.start();
    }

    private static final String TAG = "MouseDiag";
}
