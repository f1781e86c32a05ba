package dev.valledex.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.IOException;

/**
 * A copy of MOUSE: P.I. For Hire of the phone's own. Two ways to have one: download it from the Steam library, or
 * point the launcher at a copy that is already on the phone (its own storage, or a folder copied off a PC).
 */
public final class GameFiles {

    /**
     * These are the app and depot passed to SteamDepot.download.
     */
    static final int APP = 2416450;
    static final int DEPOT = 2416451;
    /** Smallest data.unity3d a complete copy has. */
    private static final long MIN_DATA_BYTES = 1L << 30;
    /** Rough size of the game (about 10 GB). */
    static final long ABOUT_BYTES = 10L << 30;
    /** Marker file written into the download folder once a download is complete. */
    private static final String COMPLETE = ".download-complete";
    /** Unity's data folder inside the game's folder. */
    static final String DATA_DIR = "MOUSE_Data";

    private static final String PREFS = "launcher";
    private static final String KEY_CHOSEN = "game_dir";

    private GameFiles() {
    }

    /** Where a Steam download lands. */
    static File downloadDir(Context context) {
        return new File(context.getExternalFilesDir(null), "depot");
    }

    /** True once the whole tree is on disk (the marker and the files are checked). */
    static boolean downloaded(Context context) {
        File directory = downloadDir(context);
        // Both the marker and the contents must pass, so a marker left over a damaged tree does
        // not count.
        return new File(directory, COMPLETE).isFile() && problemWith(directory) == null;
    }

    /** True when a download has been started here (files present) but is not finished: offered as resumable. */
    static boolean downloadStarted(Context context) {
        File directory = downloadDir(context);
        String[] entries = directory.list();
        // list() is null when the folder is missing or unreadable, which counts as not started.
        return entries != null && entries.length > 0 && !new File(directory, COMPLETE).isFile();
    }

    static void markDownloaded(Context context) throws IOException {
        // createNewFile returns false when the marker already exists; the marker is then still
        // there.
        new File(downloadDir(context), COMPLETE).createNewFile();
    }

    static void unmarkDownloaded(Context context) {
        // A missing marker is not an error here.
        new File(downloadDir(context), COMPLETE).delete();
    }

    /** The folder the user pointed at, or null: stored as a path string (the tree URI is only used once, at pick time). */
    static File chosen(Context context) {
        String stored = prefs(context).getString(KEY_CHOSEN, null);
        // The stored path is not rechecked here. Callers test it with problemWith.
        return stored != null ? new File(stored) : null;
    }

    static void setChosen(Context context, File directory) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (directory == null) {
            editor.remove(KEY_CHOSEN);
        } else {
            editor.putString(KEY_CHOSEN, directory.getAbsolutePath());
        }
        // apply() writes in the background, but the in-memory values change at once, so a refresh
        // right after sees them.
        editor.apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The one answer to where the game files are. The chosen folder wins while it is still the game; otherwise what was
     * downloaded.
     */
    public static File current(Context context) {
        File chosen = chosen(context);
        // A chosen folder that is no longer a complete game falls back to the download.
        if (chosen != null && problemWith(chosen) == null) {
            return chosen;
        }
        return downloaded(context) ? downloadDir(context) : null;
    }

    /**
     * The managed DLLs of any copy on the phone: the current copy, then the chosen folder, then the download folder.
     * Null when none of them has Assembly-CSharp.dll.
     */
    public static File managedDir(Context context) {
        // current() may repeat one of the other two. A repeat only costs a second file check.
        for (File root : new File[] {current(context), chosen(context), downloadDir(context)}) {
            if (root != null) {
                File managed = new File(root, DATA_DIR + "/Managed");
                if (new File(managed, "Assembly-CSharp.dll").isFile()) {
                    return managed;
                }
            }
        }
        return null;
    }

    /**
     * null when {@code directory} is a complete game, else what is wrong with it, in words for the user.
     */
    static String problemWith(File directory) {
        if (directory == null || !directory.isDirectory()) {
            return "That folder cannot be read.";
        }
        if (!new File(directory, DATA_DIR).isDirectory()) {
            // Common wrong picks: the data folder itself, or the folder above the game's folder.
            if (new File(directory, "data.unity3d").isFile()
                    && DATA_DIR.equals(directory.getName())) {
                return "That is the MOUSE_Data folder. Choose the folder that contains it (the one with MOUSE.exe).";
            }
            if (new File(new File(directory, "MOUSE"), DATA_DIR).isDirectory()) {
                return "The game is in the MOUSE folder inside that one: choose that.";
            }
            // list() is null for a folder this app may not read.
            if (directory.list() == null) {
                return "This app is not allowed to read that folder.";
            }
            return "There is no " + DATA_DIR + " folder in it. Choose the game's own folder, the one with MOUSE.exe.";
        }
        String[] needed = {"UnityPlayer.dll", DATA_DIR + "/data.unity3d", DATA_DIR + "/Managed/Assembly-CSharp.dll",
                DATA_DIR + "/StreamingAssets/aa"};
        for (String name : needed) {
            // exists() rather than isFile(), because StreamingAssets/aa is a folder.
            if (!new File(directory, name).exists()) {
                return "The game's files are incomplete: " + name
                        + " is missing. Copy the whole folder again (or verify the game's files in Steam first).";
            }
        }
        if (new File(directory, DATA_DIR + "/data.unity3d").length() < MIN_DATA_BYTES) {
            return "The game's files are incomplete: " + DATA_DIR + "/data.unity3d is too small. Copy the whole folder again.";
        }
        return null;
    }

    /**
     * The file path of a folder picked in the system picker, or null when it is not on the phone's external storage.
     */
    static File pathOf(Uri treeUri) {
        try {
            // Only the external storage provider's document ids map onto file paths.
            if (!"com.android.externalstorage.documents".equals(treeUri.getAuthority())) {
                return null;
            }
            String document = DocumentsContract.getTreeDocumentId(treeUri);
            // The id reads "volume:relative". "primary:Games/MOUSE" gives Games/MOUSE under
            // external storage, and "ABCD-1234:MOUSE" gives /storage/ABCD-1234/MOUSE.
            int colon = document.indexOf(':');
            if (colon < 0) {
                return null;
            }
            String volume = document.substring(0, colon);
            String relative = document.substring(colon + 1);
            File root;
            if ("primary".equalsIgnoreCase(volume)) {
                root = Environment.getExternalStorageDirectory();
            } else {
                // Other volumes, such as an SD card, are under /storage.
                root = new File("/storage/" + volume);
            }
            // An empty relative part means the volume's root itself was picked.
            return relative.isEmpty() ? root : new File(root, relative);
        } catch (Exception e) {
            return null;
        }
    }

    /** A folder as the user should see it: paths on the primary external storage read as "Internal storage". */
    static String shown(File directory) {
        String path = directory.getAbsolutePath();
        String internal = Environment.getExternalStorageDirectory().getAbsolutePath();
        // When external storage is /storage/emulated/0, /storage/emulated/0/MOUSE reads as
        // "Internal storage/MOUSE".
        return path.startsWith(internal) ? "Internal storage" + path.substring(internal.length()) : path;
    }

    /** Bytes under {@code root}. */
    static long sizeOf(File root) {
        // A missing path is not a file, and listFiles() gives null for it, so it counts as 0
        // bytes.
        if (root.isFile()) {
            return root.length();
        }
        long total = 0;
        // An unreadable folder gives null here and counts as 0 bytes.
        File[] children = root.listFiles();
        if (children != null) {
            for (File child : children) {
                total += sizeOf(child);
            }
        }
        return total;
    }

    /** Removes a tree. */
    static void deleteTree(File root) {
        // Children go first because File.delete only removes empty folders. Failed deletes are
        // ignored.
        File[] children = root.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        root.delete();
    }
}
