package dev.valledex.launcher;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAlertDialog;

/** Test helper: fills a Steam stand-in folder (layout in stubs/javasteam's SteamFolder) and drives screens. */
final class SteamStandIn {
    static final int GAME = CloudSync.APP_ID;
    static final int LOSSLESS = 993090;
    final File root;

    SteamStandIn(File root) {
        this.root = root;
        System.setProperty("steam.standin", root.getPath());
        // Android always names the app's native library folder; Robolectric leaves it unset.
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = new File(root, "lib").getPath();
        // The launcher runs in its own process (the manifest's ":launcher"); the game is not running.
        android.app.ActivityManager.RunningAppProcessInfo launcher = new android.app.ActivityManager.RunningAppProcessInfo();
        launcher.processName = app.getPackageName() + ":launcher";
        shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setProcesses(java.util.Collections.singletonList(launcher));
    }

    SteamStandIn account(String name, String password, String guard, String code, int... apps) throws Exception {
        StringBuilder owned = new StringBuilder();
        for (int app : apps) owned.append(owned.length() > 0 ? "," : "").append(app);
        write("accounts/" + name + ".properties", "password=" + password + "\nguard=" + guard + "\ncode=" + code
                + "\nemail=example.com\napps=" + owned + "\n");
        return this;
    }

    /** An app with one Windows depot holding {@code files} (path, content, path, content...). */
    void app(int appId, int depotId, String... files) throws Exception {
        write("apps/" + appId + ".txt", "depots/" + depotId + "/manifests/public/gid=7" + depotId
                + "\ndepots/" + depotId + "/config/oslist=windows\ndepots/" + (depotId + 1)
                + "/manifests/public/gid=8\ndepots/" + (depotId + 1) + "/config/oslist=macos\n");
        for (int i = 0; i < files.length; i += 2) write("depots/" + depotId + "/" + files[i], files[i + 1]);
    }

    /** Signs {@code name} in on the phone with a refresh token the stand-in issued. */
    String signIn(android.content.Context context, String name) throws Exception {
        String token = "ab" + Long.toHexString(System.nanoTime());
        write("tokens/" + token, name);
        new TokenStore(context).write(new TokenStore.Credentials(name, token));
        return token;
    }

    File cloud(String account, String name) {
        return new File(root, "cloud/" + account + "/" + GAME + "/" + CloudSync.CLOUD_PREFIX + name);
    }

    void cloudFile(String account, String name, String content, long seconds) throws Exception {
        File file = cloud(account, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        file.setLastModified(seconds * 1000L);
    }

    File write(String path, String content) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The smallest file FrameGen.isPeFile takes for a Windows DLL: "MZ", e_lfanew 0x80, "PE\0\0". */
    static byte[] peFile() {
        byte[] pe = new byte[0x100];
        pe[0] = 'M';
        pe[1] = 'Z';
        pe[0x3C] = (byte) 0x80;
        pe[0x80] = 'P';
        pe[0x81] = 'E';
        return pe;
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Runs the main looper until {@code done} holds (worker threads post back to it), at most 2 minutes. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 120_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out; activity log:\n" + log());
            Thread.sleep(20);
        }
    }

    private static String log() {
        try {
            return read(new File(org.robolectric.RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                    "launcher.log"));
        } catch (Exception e) {
            return "(none)";
        }
    }

    /** The view showing exactly {@code text} under {@code view}, or null. */
    static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static TextView find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    static void click(Activity activity, String text) {
        TextView view = find(activity, text);
        if (view == null) fail("no \"" + text + "\" on screen");
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether some text on screen contains {@code part}. */
    static boolean shows(View view, String part) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(part)) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), part)) return true;
        return false;
    }

    static boolean shows(Activity activity, String part) {
        return shows(activity.getWindow().getDecorView(), part);
    }

    /** Presses a button of the dialog titled {@code title} and runs what the press posts. */
    static void press(String title, int button) {
        AlertDialog dialog = dialog(title);
        if (dialog == null) fail("no dialog \"" + title + "\"");
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The newest dialog, when it is showing and titled {@code title}. */
    static AlertDialog dialog(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && title.equals(shadowOf(dialog).getTitle().toString()) ? dialog : null;
    }
}
