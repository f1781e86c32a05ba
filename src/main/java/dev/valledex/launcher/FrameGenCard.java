/*
 * Builds a settings card for frame generation and keeps it current. The card gets Lossless.dll
 * either by downloading just that file from a Steam depot or by copying a document the user picks,
 * and it stores the factor, flow scale and two model toggles in shared preferences. build() must
 * run first, since it creates every view. After that, refresh() redraws them all from the file on
 * disk, the preferences and the last-run status file, and runs after each change. Downloads and
 * copies run on daemon threads and post their outcome back through a main-thread Handler, sharing
 * the volatile downloading and cancelDownload flags with it.
 */
package dev.valledex.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import dev.valledex.shell.FrameGen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.CancellationException;

/**
 * The frame generation card: get Lossless.dll from Steam or choose a copy of it,
 * choose the factor, tune the flow scale.
 */
final class FrameGenCard {

    /** What the card needs from the activity: the saved Steam sign-in and a way to ask for one. */
    interface Host {
        /**
         * A null result means there is no saved sign-in, and fromSteam then asks for one instead
         * of downloading.
         */
        TokenStore.Credentials credentials();

        /**
         * fromSteam passes itself as then, so a host that runs it after signing in restarts the
         * download.
         */
        void signIn(Runnable then);
    }

    /** The factors offered, in the order the buttons are built: Off, 2x, 3x, 4x. */
    private static final int[] MULTIPLIERS = {0, 2, 3, 4};
    /**
     * Indexed in step with MULTIPLIERS, so index 2 names factor 3.
     */
    private static final String[] NAMES = {"Off", "2×", "3×", "4×"};

    /** The appid that ships Lossless.dll (Lossless Scaling). */
    private static final int LOSSLESS_APP = 993090;

    private final Activity activity;
    private final SharedPreferences prefs;
    /**
     * Used by pick() for startActivityForResult, so the activity can route the matching result
     * back to onPicked.
     */
    private final int requestCode;
    private final Host host;
    /**
     * Worker threads post every view update through this handler, because views may only be
     * touched on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private Ui.Section section;
    private TextView dllLine;
    private Button steam;
    private Button choose;
    private Button remove;
    /**
     * One button per entry of MULTIPLIERS, at the same index, so refresh() can highlight the saved
     * factor.
     */
    private final Button[] modes = new Button[MULTIPLIERS.length];
    private TextView hint;
    private TextView flowLabel;
    private SeekBar flow;
    private CheckBox performance;
    private CheckBox fp16;
    private TextView lastRun;
    /**
     * Both flags are volatile because the download thread reads them while the main thread writes
     * them.
     */
    private volatile boolean downloading;
    private volatile boolean cancelDownload;

    FrameGenCard(Activity activity, SharedPreferences prefs, int requestCode, Host host) {
        this.activity = activity;
        this.prefs = prefs;
        this.requestCode = requestCode;
        this.host = host;
    }

    LinearLayout build() {
        section = new Ui.Section(activity, "Frame generation", "framegen");
        LinearLayout body = section.body;

        body.addView(Ui.text(activity, "Lossless Scaling shows 2 to 4 frames for every frame "
                + "the game renders. It needs Lossless.dll from your own copy of Lossless "
                + "Scaling: get just that file from Steam, or copy it from a PC and choose it.",
                14, Ui.DIM, false));
        // Left empty here and filled in by refresh(), which runs at the end of build().
        dllLine = Ui.text(activity, "", 14, Ui.TEXT, false);
        body.addView(dllLine, Ui.matchWrap(activity, 10));

        LinearLayout selection = Ui.row(activity);
        steam = Ui.button(activity, "Get from Steam", false);
        steam.setOnClickListener(v -> fromSteam());
        selection.addView(steam, Ui.weight(activity, 0));
        choose = Ui.button(activity, "Choose file…", false);
        choose.setOnClickListener(v -> pick());
        selection.addView(choose, Ui.weight(activity, 8));
        remove = Ui.button(activity, "Remove", false);
        remove.setOnClickListener(v -> confirmRemove());
        selection.addView(remove, Ui.weight(activity, 8));
        body.addView(selection, Ui.matchWrap(activity, 8));

        LinearLayout modeRow = Ui.row(activity);
        for (int i = 0; i < MULTIPLIERS.length; i++) {
            final int multiplier = MULTIPLIERS[i];
            modes[i] = Ui.button(activity, NAMES[i], false);
            modes[i].setOnClickListener(v -> {
                // Saves the factor itself, not the button index, so Off stores 0 and 3× stores 3.
                prefs.edit().putInt("fg_multiplier", multiplier).apply();
                refresh();
            });
            modeRow.addView(modes[i], Ui.weight(activity, i == 0 ? 0 : 8));
        }
        body.addView(modeRow, Ui.matchWrap(activity, 14));

        hint = Ui.text(activity, "", 14, Ui.ACCENT, false);
        body.addView(hint, Ui.matchWrap(activity, 6));

        flowLabel = Ui.text(activity, "", 14, Ui.TEXT, false);
        body.addView(flowLabel, Ui.matchWrap(activity, 10));
        flow = new SeekBar(activity);
        // Each step is 5 percent above 25, so progress 0 maps to 25 and progress 15 maps to 100.
        flow.setMax(15);                 // 25..100 percent in steps of 5
        flow.setProgressTintList(ColorStateList.valueOf(Ui.ACCENT));
        flow.setThumbTintList(ColorStateList.valueOf(Ui.ACCENT));
        // Converts the saved percent to a step. For example, 75 gives (75 − 25) / 5 = 10. A value
        // off the grid, such as 77, also lands on 10 through integer division, and 10 is first
        // clamped up to 25, giving 0.
        flow.setProgress((clampFlow(prefs.getInt("fg_flow", 75)) - 25) / 5);
        flow.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int value, boolean user) {
                // Only a drag is saved.
                if (user) {
                    // The setProgress call in build() also triggers this listener, but with user
                    // false, so that call only updates the label. For example, a drag to step 10
                    // stores 25 + 50 = 75.
                    prefs.edit().putInt("fg_flow", 25 + value * 5).apply();
                }
                showFlow();
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
            }
        });
        body.addView(flow, Ui.matchWrap(activity, 2));

        performance = check("Performance mode (the lighter model, recommended)", "fg_performance");
        body.addView(performance, Ui.matchWrap(activity, 6));
        fp16 = check("Half precision, FP16 (faster, recommended)", "fg_fp16");
        body.addView(fp16);

        body.addView(Ui.text(activity,
                "Works best when the game already runs at 30 FPS or more, and adds a little "
                        + "input lag. Changes apply the next time the game starts. The engine "
                        + "is Bloodframe, based on lsfg-vk 1.0 by SampleAuthor (MIT).",
                13, Ui.DIM, false), Ui.matchWrap(activity, 8));
        lastRun = Ui.text(activity, "", 13, Ui.DIM, false);
        body.addView(lastRun, Ui.matchWrap(activity, 6));
        refresh();
        return section.root;
    }

    private static int clampFlow(int percent) {
        return Math.max(25, Math.min(100, percent));
    }

    private CheckBox check(String text, String key) {
        CheckBox box = new CheckBox(activity);
        box.setText(text);
        box.setTextColor(Ui.TEXT);
        box.setButtonTintList(ColorStateList.valueOf(Ui.ACCENT));
        box.setChecked(prefs.getBoolean(key, true));
        box.setOnCheckedChangeListener(
                (button, checked) -> prefs.edit().putBoolean(key, checked).apply());
        return box;
    }

    /**
     * Reads the bar rather than the preference, so the label follows a drag at once. Step 10 shows
     * 75 / 100 = 0.75.
     */
    private void showFlow() {
        flowLabel.setText(String.format(Locale.ROOT,
                "Flow scale: %.2f (lower is faster, the motion is coarser)",
                (25 + flow.getProgress() * 5) / 100f));
    }

    /** Redraw every line from the actual state: the file, the factor, the last run. */
    void refresh() {
        // Returns early if build() has not run yet, because the views do not exist.
        if (dllLine == null) {
            return;
        }
        File lossless = FrameGen.dll(activity);
        boolean ready = FrameGen.hasDll(activity);
        // While a download runs, the line shows its progress text, so the file state is not
        // written over it.
        if (!downloading) {
            dllLine.setText(ready
                    ? String.format(Locale.ROOT, "Lossless.dll: ready (%.1f MB)",
                    lossless.length() / 1048576f)
                    : "Lossless.dll: not here yet");
        }
        steam.setText(downloading ? "Cancel" : "Get from Steam");
        Ui.enable(choose, !downloading);
        Ui.enable(remove, ready && !downloading);

        // With no saved value the factor is 0, which matches the Off button.
        int factor = prefs.getInt("fg_multiplier", 0);
        for (int i = 0; i < modes.length; i++) {
            boolean on = MULTIPLIERS[i] == factor;
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(Ui.dp(activity, 10));
            background.setColor(on ? Ui.ACCENT : 0xFF2C2C2C);
            modes[i].setBackground(background);
            modes[i].setTextColor(on ? 0xFF1A1A1A : Ui.TEXT);
        }
        // Only factors of 2 or more count as on. While the factor is off, the flow and model
        // controls are disabled, and the hint appears only when a factor is chosen but the DLL is
        // absent.
        boolean factorOn = factor >= 2;
        hint.setText(factorOn && !ready ? "Stays off until Lossless.dll is here." : "");
        hint.setVisibility(factorOn && !ready ? android.view.View.VISIBLE : android.view.View.GONE);
        Ui.enable(flow, factorOn);
        Ui.enable(flowLabel, factorOn);
        Ui.enable(performance, factorOn);
        Ui.enable(fp16, factorOn);
        showFlow();

        String name = "Off";
        for (int i = 0; i < MULTIPLIERS.length; i++) {
            if (MULTIPLIERS[i] == factor) {
                name = NAMES[i];
            }
        }
        section.summary.setText(!factorOn ? "Off"
                : ready ? name : name + "  ·  needs Lossless.dll");

        // Any failure reading the status file leaves status null, which hides the last-run line
        // just as an empty file does.
        String status = null;
        try {
            File statusFile = FrameGen.statusFile(activity);
            if (statusFile.isFile()) {
                status = new String(Files.readAllBytes(statusFile.toPath()),
                        StandardCharsets.UTF_8).trim();
            }
        } catch (Exception ignored) {
        }
        lastRun.setText(status == null || status.isEmpty() ? "" : "Last run: " + status);
        lastRun.setVisibility(status == null || status.isEmpty()
                ? android.view.View.GONE : android.view.View.VISIBLE);
    }

    // ---- download from Steam ----

    private void fromSteam() {
        // While a download runs, this button reads Cancel, so a second press only raises the flag
        // that the depot listener polls.
        if (downloading) {
            cancelDownload = true;
            return;
        }
        TokenStore.Credentials credentials = host.credentials();
        if (credentials == null) {
            host.signIn(this::fromSteam);
            return;
        }
        // Set before the thread starts, so refresh() already shows Cancel and disables choosing
        // and removing.
        downloading = true;
        cancelDownload = false;
        dllLine.setText("Lossless.dll: connecting to Steam…");
        refresh();
        Thread downloader = new Thread(() -> {
            String problem = download(credentials);
            main.post(() -> {
                // Cleared before the destroyed check, so the flag never stays set after the work
                // ends.
                downloading = false;
                if (activity.isDestroyed()) {
                    return;
                }
                LauncherLog.log(problem == null ? "Lossless.dll downloaded from Steam"
                        : "Lossless.dll: " + problem);
                // A cancel also produces a problem message, so the flag is checked here to show no
                // error dialog for a user's own cancel, while the log still records it.
                if (problem != null && !cancelDownload) {
                    new AlertDialog.Builder(activity)
                            .setTitle("Lossless.dll was not downloaded")
                            .setMessage(problem)
                            .setPositiveButton("OK", null)
                            .show();
                }
                refresh();
            });
        }, "Lossless-steam");
        downloader.setDaemon(true);
        downloader.start();
    }

    /** Download just the one file from the Lossless Scaling depot; null on success. */
    private String download(TokenStore.Credentials credentials) {
        // A scratch folder next to the DLL receives the depot files. The finally block removes it
        // on every path.
        File scratch = new File(FrameGen.dll(activity).getParentFile(), "steam");
        SteamSession session = new SteamSession();
        try {
            session.logOn(credentials);
            // The filter keeps only a file named Lossless.dll, in any letter case, and the result
            // counts the files that matched.
            int matched = SteamDepot.download(session, LOSSLESS_APP, 0,
                    name -> name.equalsIgnoreCase("Lossless.dll"), scratch,
                    new SteamDepot.Listener() {
                        @Override
                        public void progress(long done, long total) {
                            // Guards against a total of 0. For example, 50 done of 200 gives 25
                            // percent.
                            int percent = total > 0 ? (int) (done * 100 / total) : 0;
                            main.post(() -> {
                                // Progress posted after the download ends or is cancelled is
                                // dropped, so it cannot overwrite the final text.
                                if (downloading) {
                                    dllLine.setText("Lossless.dll: downloading… " + percent + "%");
                                }
                            });
                        }

                        @Override
                        public void status(String line) {
                        }

                        @Override
                        public boolean cancelled() {
                            return cancelDownload;
                        }
                    });
            File result = new File(scratch, "Lossless.dll");
            // The file is checked both by match count and on disk, since a match alone does not
            // prove the file was written.
            if (matched == 0 || !result.isFile()) {
                return "Lossless.dll is not among Lossless Scaling's files on Steam.";
            }
            if (!FrameGen.isPeFile(result)) {
                return "The downloaded file is not a Windows DLL.";
            }
            File destination = FrameGen.dll(activity);
            // The old copy is deleted first so the rename has no file in its way, and the new file
            // is checked as a Windows DLL before that happens.
            destination.delete();
            if (!result.renameTo(destination)) {
                return "Lossless.dll could not be saved.";
            }
            return null;
        } catch (SteamDepot.NotOwnedException e) {
            return "This Steam account does not own Lossless Scaling. Buy it on Steam, "
                    + "or choose a Lossless.dll file.";
        } catch (SteamSession.SignedOutException e) {
            return "The Steam sign-in expired. Sign in again (Steam Cloud saves, above), "
                    + "then try once more.";
        } catch (CancellationException e) {
            return "Cancelled.";
        } catch (Throwable t) {
            return LauncherLog.describe(t);
        } finally {
            session.close();
            deleteTree(scratch);
        }
    }

    private static void deleteTree(File path) {
        // listFiles returns null for a plain file or a missing path, so the recursion stops there
        // and only deletes the path itself.
        File[] children = path.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        path.delete();
    }

    // ---- choose the file ----

    private void pick() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*");
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            // A device with no document picker throws here, and that case is only logged.
            LauncherLog.log("No file picker on this device", e);
        }
    }

    /** Copy the chosen document to the dll path, keeping the user's own file. */
    void onPicked(int resultCode, Intent data) {
        // A cancelled pick or a result with no URI returns without a message.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        dllLine.setText("Lossless.dll: copying…");
        Thread copier = new Thread(() -> {
            String problem = copy(uri);
            main.post(() -> {
                if (activity.isDestroyed()) {
                    return;
                }
                LauncherLog.log(problem == null ? "Lossless.dll is ready"
                        : "Lossless.dll not saved: " + problem);
                if (problem != null) {
                    new AlertDialog.Builder(activity)
                            .setTitle("That file was not used")
                            .setMessage(problem)
                            .setPositiveButton("OK", null)
                            .show();
                }
                refresh();
            });
        }, "Lossless-dll");
        copier.setDaemon(true);
        copier.start();
    }

    /** Copy into private storage; the user's own document is never moved or deleted. */
    private String copy(Uri uri) {
        File destination = FrameGen.dll(activity);
        // The copy goes to a .part file and is renamed only after every check passes, so a partial
        // or rejected copy never sits at the DLL path.
        File temporary = new File(destination.getPath() + ".part");
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             FileOutputStream out = new FileOutputStream(temporary)) {
            if (in == null) {
                throw new IOException("The file could not be opened.");
            }
            byte[] buffer = new byte[64 * 1024];
            long total = 0;
            for (int n; (n = in.read(buffer)) > 0; ) {
                total += n;
                // The size is checked before each write, so an oversized document stops the copy
                // at the first buffer that goes past the limit.
                if (total > FrameGen.MAX_DLL_BYTES) {
                    throw new IOException("The file is too large to be Lossless.dll.");
                }
                out.write(buffer, 0, n);
            }
            // Flushes the data to disk before the checks and the rename.
            out.getFD().sync();
            if (total == 0) {
                throw new IOException("The file is empty.");
            }
            if (!FrameGen.isPeFile(temporary)) {
                throw new IOException("That is not a Windows DLL. Choose Lossless.dll from "
                        + "the Lossless Scaling folder (steamapps/common/Lossless Scaling on "
                        + "a PC).");
            }
            if (!temporary.renameTo(destination)) {
                throw new IOException("Lossless.dll could not be saved.");
            }
            return null;
        } catch (Exception e) {
            // By the time this runs, try-with-resources has closed both streams, so the partial
            // file can be deleted.
            temporary.delete();
            String message = e.getMessage();
            // Some exceptions carry no message, so their toString() is used in its place.
            return message != null ? message : e.toString();
        }
    }

    private void confirmRemove() {
        new AlertDialog.Builder(activity)
                .setTitle("Remove Lossless.dll?")
                .setMessage("The copy in this app is deleted; frame generation stays off "
                        + "until you choose the file again. Your own file is not touched.")
                .setPositiveButton("Remove", (d, w) -> {
                    // Deletes only the private copy at the DLL path. The refresh then turns the
                    // Remove button off and shows the file as missing.
                    FrameGen.dll(activity).delete();
                    LauncherLog.log("Lossless.dll removed");
                    refresh();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
