package dev.valledex.launcher;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

/**
 * Where the phone keeps its own copy of MOUSE: P.I. For Hire: choose a copy that is already there, or download one from
 * the Steam library. The download runs inside the app and carries on where it stopped.
 */
final class GameCard {

    /**
     * The activity is used for its views, preferences, window flags, permission checks and
     * dialogs.
     */
    private final Activity activity;
    private final FrameGenCard.Host steam;
    private final int pickRequest;
    private final int accessRequest;

    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Both flags are set on the main thread and read by the download thread and the callbacks it
     * posts; volatile so a Stop tap reaches cancelled() without a lock.
     */
    private volatile boolean downloading;
    private volatile boolean cancel;

    // The folder's size is measured on a thread, once per folder (the chosen copy is gigabytes and must not stall a
    // refresh): the cache is keyed by the folder it belongs to, and a measurement that finishes for any other folder
    // is discarded rather than shown.
    private File sizedFolder;
    /**
     * -1 means the size of sizedFolder is not known yet.
     */
    private volatile long sizeCache = -1;

    Ui.Section section;
    private TextView state;
    private TextView detail;
    private ProgressBar bar;
    private Button download;
    private Button choose;
    private Button delete;

    /**
     * pickRequest is the request code for the folder picker and accessRequest the one for the
     * storage permission request; this class only passes them on.
     */
    GameCard(Activity activity, FrameGenCard.Host steam, int pickRequest, int accessRequest) {
        this.activity = activity;
        this.steam = steam;
        this.pickRequest = pickRequest;
        this.accessRequest = accessRequest;
    }

    LinearLayout build() {
        section = new Ui.Section(activity, "Game files", "game");
        LinearLayout body = section.body;
        state = section.summary;

        body.addView(Ui.text(activity, "Your own copy of MOUSE: P.I. For Hire. Download it from your Steam "
                + "library (about 10 GB), or copy steamapps/common/MOUSE from a PC and choose that folder.",
                14, Ui.DIM, false));

        bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // Progress is kept in tenths of a percent: 2.5 GB done of 10 GB is 250.
        bar.setMax(1000);
        bar.setProgressTintList(ColorStateList.valueOf(Ui.ACCENT));
        bar.setVisibility(View.GONE);
        body.addView(bar, Ui.matchWrap(activity, 6));
        detail = Ui.text(activity, "", 13, Ui.DIM, false);
        body.addView(detail, Ui.matchWrap(activity, 4));

        LinearLayout row = Ui.row(activity);
        download = Ui.button(activity, "Download from Steam", false);
        download.setOnClickListener(v -> onDownload());
        row.addView(download, Ui.weight(activity, 0));
        choose = Ui.button(activity, "Choose folder…", false);
        choose.setOnClickListener(v -> onChoose());
        row.addView(choose, Ui.weight(activity, 8));
        delete = Ui.button(activity, "Delete", false);
        delete.setOnClickListener(v -> onDelete());
        row.addView(delete, Ui.weight(activity, 8));
        body.addView(row, Ui.matchWrap(activity, 10));

        refresh();
        return section.root;
    }

    void refresh() {
        // A null state means build() has not run yet, so there are no views to fill.
        if (state == null || downloading) {
            return; // a download writes status and progress itself while it runs
        }
        File chosen = GameFiles.chosen(activity);
        String problem = chosen == null ? null : GameFiles.problemWith(chosen);
        // current(): the chosen folder while it is still the game, else what was downloaded.
        File using = GameFiles.current(activity);
        // Unfinished files are left from an earlier download; no download is running now.
        boolean unfinishedDownload = GameFiles.downloadStarted(activity);

        StringBuilder extra = new StringBuilder();
        if (using != null) {
            // current() returned the chosen folder, not the download folder.
            boolean own = using.equals(chosen);
            extra.append(own ? "In the folder you chose: " : "Downloaded from Steam: ").append(shown(using));
            // Once the game is built, the game files are a working copy, not a requirement: say so, with what deleting
            // them would free.
            if (FreeSpace.notNeeded(activity, using)) {
                state.setText("Ready" + size(using) + ", not needed to play");
                // A size is quoted only when the cached measurement was made for this very folder.
                String known = using.equals(sizedFolder) && sizeCache >= 0 ? SteamDepot.megabytes(sizeCache) : null;
                File image = FreeSpace.image(activity);
                extra.append('\n').append(own
                        ? "The game is built and plays without this folder. Delete it with a file manager to free "
                                + (known != null ? known : "its space") + "."
                        : "The game is built and plays without these files. Delete frees "
                                + (known != null ? known : "their space")
                                + (image.isFile() ? ", and the build's " + SteamDepot.megabytes(image.length())
                                        + " working copy of the data with them" : "")
                                + ".").append(" Keep ").append(own ? "it" : "them")
                        .append(" to build again after an update of MOUSE or of this app.");
            } else {
                state.setText("Ready" + size(using));
            }
        } else if (chosen != null) {
            state.setText("The chosen folder cannot be used");
            extra.append(shown(chosen)).append('\n').append(problem);
        } else if (unfinishedDownload) {
            state.setText("The download is not finished");
            extra.append("Download from Steam carries on where it stopped.");
        } else if (FreeSpace.builtFrom(activity) != null) {
            // The copy is gone, but the built game does not need it.
            state.setText("Not on this phone, not needed to play");
            extra.append("The game is built. Get the game files again only to build again, after an update"
                    + " of MOUSE or of this app.");
        } else {
            state.setText("Not on this phone yet");
        }
        detail.setText(extra);
        detail.setVisibility(extra.length() == 0 ? View.GONE : View.VISIBLE);
        bar.setVisibility(View.GONE);
        // downloadStarted and downloaded exclude each other (one needs the marker missing, the
        // other needs it present), so at most one label applies.
        download.setText(unfinishedDownload ? "Resume download"
                : GameFiles.downloaded(activity) ? "Check for update" : "Download from Steam");
        choose.setText(chosen != null ? "Choose another…" : "Choose folder…");
        delete.setText(chosen != null ? "Forget folder" : "Delete");
        Ui.enable(download, true);
        Ui.enable(choose, true);
        // A leftover download is deletable too, not only a finished one.
        Ui.enable(delete, chosen != null || unfinishedDownload || GameFiles.downloaded(activity));
    }

    /** How a folder is shown to the user. */
    private static String shown(File folder) {
        return GameFiles.shown(folder);
    }

    /** The folder's size, measured on a thread and filled in by a refresh when known ( "" until then). */
    private String size(File folder) {
        // The cache answers only for the folder it was measured for.
        if (folder.equals(sizedFolder) && sizeCache >= 0) {
            return " (" + SteamDepot.megabytes(sizeCache) + ")";
        }
        // A measurement starts once per folder. Until it ends, calls for the same folder return ""
        // without starting another.
        if (!folder.equals(sizedFolder)) {
            sizedFolder = folder;
            sizeCache = -1;
            Thread thread = new Thread(() -> {
                long bytes = GameFiles.sizeOf(folder);
                main.post(() -> {
                    if (folder.equals(sizedFolder)) { // still this folder (else a newer measurement is running)
                        sizeCache = bytes;
                        // This refresh calls size() again, which now hits the cache, so it does
                        // not start another measurement.
                        refresh();
                    }
                });
            }, "GameFiles-size");
            thread.setDaemon(true);
            thread.start();
        }
        return "";
    }

    private void onDownload() {
        // A second tap while running asks the listener to stop. The files already written stay for
        // the next run.
        if (downloading) {
            cancel = true; // carries on next time
            state.setText("Stopping…");
            return;
        }
        TokenStore.Credentials credentials = steam.credentials();
        if (credentials == null) {
            // Without credentials, sign in first; onDownload runs again afterwards.
            steam.signIn(this::onDownload);
            return;
        }
        // Set before the thread starts, so refresh() leaves the status alone and the next tap
        // means Stop.
        downloading = true;
        cancel = false;
        state.setText("Connecting to Steam…");
        detail.setText("Keep this screen open. A download that stops carries on where it was.");
        detail.setVisibility(View.VISIBLE);
        bar.setProgress(0);
        bar.setVisibility(View.VISIBLE);
        download.setText("Stop");
        // Choosing or deleting a folder while files are being written is blocked until the run
        // ends.
        Ui.enable(choose, false);
        Ui.enable(delete, false);
        activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Thread thread = new Thread(() -> {
            String trouble = run(credentials);
            main.post(() -> {
                // Cleared even when the activity is gone, so the card's state stays consistent.
                downloading = false;
                // After destruction the window and views are no longer shown, so only the flag
                // above is updated.
                if (activity.isDestroyed()) {
                    return;
                }
                activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                LauncherLog.log(trouble == null ? "Game files downloaded from Steam" : "Game download: " + trouble);
                // A stop the user asked for ends quietly. Only a failure gets a dialog.
                if (trouble != null && !cancel) {
                    new android.app.AlertDialog.Builder(activity).setTitle("The download did not finish")
                            .setMessage(trouble).setPositiveButton("OK", null).show();
                }
                sizedFolder = null; // the new copy may be a different size
                refresh();
            });
        }, "Game-download");
        thread.setDaemon(true);
        thread.start();
    }

    /** Downloads the game. @return null when the game is there afterwards, else what was in the way. */
    private String run(TokenStore.Credentials credentials) {
        File destination = GameFiles.downloadDir(activity);
        SteamSession session = new SteamSession();
        try {
            // The marker goes first, so a run cut off part-way reads as started but unfinished,
            // never as complete.
            GameFiles.unmarkDownloaded(activity); // an in-progress download is not a complete one
            session.logOn(credentials);
            // An array so the listener can update it; it also serves as the lock, since reports
            // may come from several threads.
            final long[] lastPaint = {0};
            // name -> true takes every file of the depot.
            SteamDepot.download(session, GameFiles.APP, GameFiles.DEPOT, name -> true, destination,
                    new SteamDepot.Listener() {
                        // Speed counts from the first report of this run, so bytes kept from an
                        // earlier run do not inflate it: 50 MB more in 5000 ms gives 10.0 MB/s.
                        private long firstAt = -1, firstDone;

                        @Override
                        public void progress(long done, long total) {
                            long at = android.os.SystemClock.elapsedRealtime();
                            if (firstAt < 0) { // the first report after we (re)started counts from here
                                firstAt = at;
                                firstDone = done;
                            }
                            synchronized (lastPaint) { // progress can be reported from more than one thread
                                // At most one repaint per 500 ms, but the final report (done ==
                                // total) always gets through.
                                if (at - lastPaint[0] < 500 && done < total) {
                                    return;
                                }
                                lastPaint[0] = at;
                            }
                            double speed = at > firstAt ? (done - firstDone) * 1000.0 / (at - firstAt) : 0;
                            final String text = "Downloading: " + SteamDepot.megabytes(done) + " of "
                                    + SteamDepot.megabytes(total)
                                    + (speed > 0 ? String.format(java.util.Locale.ROOT, "  ·  %.1f MB/s",
                                            speed / 1048576) : "");
                            // A zero total shows an empty bar instead of dividing by zero.
                            final int value = total > 0 ? (int) (done * 1000 / total) : 0;
                            main.post(() -> {
                                // Reports posted after a stop or the end are dropped, so they do
                                // not overwrite "Stopping…" or the final status.
                                if (downloading && !cancel) {
                                    state.setText(text);
                                    bar.setProgress(value);
                                }
                            });
                        }

                        @Override
                        public void status(String text) {
                        }

                        @Override
                        public boolean cancelled() {
                            return cancel;
                        }
                    });
            // The marker is written only when the downloaded tree passes the same check as a
            // chosen folder.
            String wrong = GameFiles.problemWith(destination);
            if (wrong != null) {
                return "Steam's files are not the game this app expects. " + wrong;
            }
            GameFiles.markDownloaded(activity);
            return null;
        } catch (SteamDepot.NotOwnedException e) {
            return "This Steam account does not own MOUSE: P.I. For Hire.";
        } catch (SteamSession.SignedOutException e) {
            return "The Steam sign-in expired. Sign in again (Steam Cloud saves, below), then download once more.";
        } catch (java.util.concurrent.CancellationException e) {
            return "Stopped. Download from Steam carries on where it was.";
        } catch (Throwable t) {
            // Any other failure leaves the partial files in place for a resume.
            return LauncherLog.describe(t) + "\n\nWhat was downloaded is kept: try again to carry on.";
        } finally {
            // The session is closed on every path, including a stop or a failure.
            session.close();
        }
    }

    private void onChoose() {
        chooseFolder(activity, pickRequest, accessRequest);
    }

    /** Asks for the storage permission, or once it is granted opens the system's folder picker. */
    static void chooseFolder(Activity activity, int pickRequest, int accessRequest) {
        if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, accessRequest);
            return;
        }
        try {
            // A device without a handler for ACTION_OPEN_DOCUMENT_TREE ends up here. It is logged,
            // and nothing is shown.
            activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), pickRequest);
        } catch (Exception e) {
            LauncherLog.log("No folder picker on this device", e);
        }
    }

    void onAccessResult() {
        // Download from Steam needs no permission; only reading a folder does. Go on only when it was granted.
        if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            LauncherLog.log("Without the storage permission a folder cannot be read; Download from Steam needs none");
            return;
        }
        onChoose();
    }

    void onPicked(int resultCode, Intent data) {
        // A cancelled picker returns quietly.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        File folder = GameFiles.pathOf(data.getData());
        String trouble = folder == null
                ? "That place is not a folder on this phone's storage. Copy the game onto the phone itself (or its"
                        + " SD card) and choose it there."
                : GameFiles.problemWith(folder);
        if (trouble != null) {
            new android.app.AlertDialog.Builder(activity).setTitle("That folder is not the game").setMessage(trouble)
                    .setPositiveButton("OK", null).show();
            return;
        }
        // Stored only after the folder passed problemWith.
        GameFiles.setChosen(activity, folder);
        LauncherLog.log("Game folder: " + shown(folder));
        sizedFolder = null;
        refresh();
    }

    private void onDelete() {
        if (GameFiles.chosen(activity) != null) { // only forgets the folder: never touches the user's copy
            new android.app.AlertDialog.Builder(activity).setTitle("Forget the chosen folder?")
                    .setMessage("The folder and the game in it stay as they are; this app just stops using it.")
                    .setPositiveButton("Forget", (d, w) -> {
                        GameFiles.setChosen(activity, null);
                        sizedFolder = null;
                        refresh();
                    }).setNegativeButton("Cancel", null).show();
            return;
        }
        // Once built, the phone's own copy is a working copy, not a requirement: deleting it is offered as what it is.
        boolean notNeeded = FreeSpace.notNeeded(activity, GameFiles.downloadDir(activity));
        new android.app.AlertDialog.Builder(activity).setTitle("Delete the downloaded game files?")
                .setMessage(notNeeded
                        ? "The game is built and plays without them. This frees the space the Steam download takes,"
                                + " and the build's working copy of the game's data with it. You need the game files"
                                + " again only to build again, after an update of MOUSE or of this app. Saves are not"
                                + " touched."
                        : "Frees the space the Steam download takes on this phone. Saves are not touched.")
                .setPositiveButton("Delete", (d, w) -> {
                    state.setText("Deleting…");
                    Ui.enable(download, false);
                    Ui.enable(delete, false);
                    // The tree is gigabytes, so deleting it runs off the main thread with Download
                    // and Delete disabled.
                    Thread thread = new Thread(() -> {
                        // The built case goes through FreeSpace.free, matching the longer message.
                        // Otherwise only the download folder is removed.
                        if (notNeeded) {
                            FreeSpace.free(activity);
                        } else {
                            GameFiles.deleteTree(GameFiles.downloadDir(activity));
                        }
                        main.post(() -> {
                            LauncherLog.log("Downloaded game files deleted");
                            sizedFolder = null;
                            refresh();
                        });
                    }, "GameFiles-delete");
                    thread.setDaemon(true);
                    thread.start();
                }).setNegativeButton("Cancel", null).show();
    }

}
