package dev.valledex.shell;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * What the launcher needs to know before it may start the game: the engine's code in place,
 * and the game's data on the phone.
 */
public final class GameCode {

    private GameCode() {
    }

    /** Sound engine libraries: the built-in one and a silent one. */
    public static final String BUILTIN_SOUND = "libmousesound.so";
    public static final String SILENT_SOUND = "libmousesilent.so";

    /** Unity's engine libraries. */
    public static final String[] ENGINE = {"libunity.so", "libmain.so"};

    /** Whether the sound choice saved by the launcher is Wwise. */
    public static boolean wantsWwise(Context context) {
        File choice = soundChoiceFile(context);
        try {
            // A missing or unreadable file counts as built-in; trim lets the trailing newline
            // written by setWantsWwise still match "wwise".
            return choice.isFile()
                    && new String(Files.readAllBytes(choice.toPath()), "UTF-8").trim().equals("wwise");
        } catch (IOException e) {
            return false;
        }
    }

    public static void setWantsWwise(Context context, boolean wwise) {
        try {
            // Anything but "wwise" reads back as built-in. On failure the error is only logged,
            // and the choice is not saved.
            Files.write(soundChoiceFile(context).toPath(),
                    (wwise ? "wwise\n" : "builtin\n").getBytes("UTF-8"));
        } catch (IOException e) {
            Log.e("ValleDex", "cannot save the sound engine choice: " + e);
        }
    }

    private static File soundChoiceFile(Context context) {
        return new File(context.getFilesDir(), "sound_engine");
    }

    /** True when the engine's code ships inside the installed APK: nothing needs staging. */
    public static boolean engineInApk(File nativeLibDir) {
        // Only the first ENGINE entry is checked.
        return new File(nativeLibDir, ENGINE[0]).isFile();
    }

    public static boolean engineInApk(Context context) {
        return engineInApk(new File(context.getApplicationInfo().nativeLibraryDir));
    }

    /** Where the staged engine lives. */
    public static File engineDir(Context context) {
        return new File(context.getFilesDir(), "engine");
    }

    /** True when the staging marker is present and every engine file is non-empty. */
    public static boolean engineStaged(Context context) {
        File dir = engineDir(context);
        if (!new File(dir, ".staged").isFile()) {
            return false;
        }
        for (String name : ENGINE) {
            // length() is also 0 for a missing file, so a missing file and an empty one both fail.
            if (new File(dir, name).length() == 0) {
                return false;
            }
        }
        return true;
    }

    /** The prepared Java classes of the engine. */
    public static File unityDex(Context context) {
        return new File(context.getFilesDir(), "unity-dex/classes.jar");
    }

    /**
     * The game's build on the phone: its native code and metadata. Null when the build marker
     * or any of these files is missing.
     */
    public static File phoneBuild(Context context) {
        File pkg = new File(context.getFilesDir(), "pkg");
        if (!new File(pkg, ".built").isFile()) {
            return null;
        }
        if (!new File(pkg, "lib/arm64/libil2cpp.so").isFile()) {
            return null;
        }
        if (!new File(pkg, "il2cpp/Metadata/global-metadata.dat").isFile()) {
            return null;
        }
        return pkg;
    }

    /** What is still missing before the game may start, or null when all is in place. */
    public static String missing(Context context) {
        // With the engine in the APK nothing else is checked, not even the data. Otherwise the
        // steps are checked in order and the first one missing is reported.
        if (engineInApk(context)) {
            return null;
        }
        if (phoneBuild(context) == null) {
            return "the game's code has not been built on this phone yet";
        }
        if (!engineStaged(context)) {
            return "Unity's engine is not installed on this phone yet";
        }
        // A missing file also has length 0.
        if (unityDex(context).length() == 0) {
            return "Unity's Java classes are not prepared on this phone yet";
        }
        return missingData(context);
    }

    /**
     * The game's data on the phone, in the app's external files directory.
     *
     * @return what is still missing, or null when the data is in place.
     */
    public static String missingData(Context context) {
        File dataDir = context.getExternalFilesDir(null);
        // Both the data file and the directory must be present; an empty data.apk counts as
        // missing.
        if (new File(dataDir, "data.apk").length() == 0
                || !new File(dataDir, "aa/StandaloneWindows64").isDirectory()) {
            return "the game's data has not been made on this phone yet";
        }
        return null;
    }
}
