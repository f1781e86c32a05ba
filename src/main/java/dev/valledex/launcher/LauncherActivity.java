/*
 * Builds the launcher screen in code as a scrolling column of sections and keeps its controls in
 * step with the stored Steam credentials and a busy flag through refresh. Play can run a cloud
 * sync before it starts the game activity, and coming back from the game can trigger an upload
 * sync. Each sync runs on one background worker thread: it logs on, plans, asks about conflicts by
 * blocking on a dialog, applies the plan, and then posts its result to the main thread through
 * endSync. Activity and permission results are routed by request code to the cards or to a pending
 * sign-in continuation, and lines from LauncherLog fill a short activity panel.
 */
package dev.valledex.launcher;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import dev.valledex.shell.GameCode;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.List;

public class LauncherActivity extends Activity {
    /**
     * The request codes only need to be unique, because onActivityResult and
     * onRequestPermissionsResult use them to decide which card or flow gets the result.
     */
    private static final int REQ_LOGIN = 1;
    private static final int REQ_GAME_FOLDER = 3;
    private static final int REQ_FILE_ACCESS = 4;
    private static final int REQ_LOSSLESS_DLL = 2;
    private static final int REQ_WWISE_FOLDER = 5;
    private static final int REQ_WWISE_ACCESS = 6;
    /**
     * Started by class name inside this app's own package, both to launch the game and elsewhere
     * as the target of the running check.
     */
    private static final String GAME_ACTIVITY = "dev.valledex.shell.MouseActivity";

    /** Tip link; an empty value shows "Coming soon" instead. */
    private static final String BUY_ME_A_COFFEE_URL = "https://coffee.example/tip";

    /** Gap between sections. */
    private static final int SECTION_GAP = 10;

    /**
     * Holds the checkbox preferences, and is also handed to RenderCard and FrameGenCard, so all of
     * them read and write the same file.
     */
    private SharedPreferences prefs;
    private TokenStore tokens;

    /**
     * Worker tasks post all view updates through this handler, because views may only be touched
     * on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * With a single thread, syncs and manual backups run one at a time in the order they were
     * submitted, and askConflict can block this thread while it waits for the user without
     * freezing the UI.
     */
    private final java.util.concurrent.ExecutorService worker =
            java.util.concurrent.Executors.newSingleThreadExecutor();

    private Button play;
    private Button more;
    private TextView account;
    private Button signIn;
    private Button sync;
    private TextView saves;
    private TextView status;
    private ProgressBar busyBar;
    private CheckBox syncBefore;
    private CheckBox uploadAfter;
    private TextView log;
    /**
     * addLogLine trims this queue so it holds at most the twelve newest lines.
     */
    private final ArrayDeque<String> logLines = new ArrayDeque<>();

    /**
     * True from the start of runSync until endSync runs on the main thread. It blocks Play, a
     * second sync and afterGame, and refresh uses it to disable the buttons.
     */
    private boolean busy;
    private FrameGenCard frameGen;
    private GameCard gameFiles;
    private WwiseCard sound;
    /** The status row; hidden while it has nothing to say. */
    private View statusRow;
    /** true once we left for the game; cleared when we come back to sync. */
    private boolean returningFromGame;
    /** Continuation waiting for a login started through signInThen. */
    private Runnable afterSignIn;

    private Ui.Section steamSection;
    private Ui.Section logSection;

    /** Steam sign-in bridge handed to the game-files and frame-generation cards. */
    private final FrameGenCard.Host steamHost = new FrameGenCard.Host() {
        @Override
        public TokenStore.Credentials credentials() {
            return tokens.read();
        }

        @Override
        public void signIn(Runnable then) {
            signInThen(then);
        }
    };

    @Override
    protected void onCreate(Bundle saved) {
        // prefs and tokens must exist before build, because check reads prefs while the views are
        // being created.
        super.onCreate(saved);
        LauncherLog.init(this);
        prefs = getSharedPreferences("launcher", Context.MODE_PRIVATE);
        tokens = new TokenStore(this);
        // The flag is restored from saved state, so an activity rebuilt while the game ran still
        // knows to upload once it resumes.
        returningFromGame = saved != null && saved.getBoolean("returning");
        getWindow().setStatusBarColor(Ui.BACKGROUND);
        getWindow().setNavigationBarColor(Ui.BACKGROUND);
        setContentView(build());
        // The listener is set only after build, because addLogLine writes into the log view and
        // the log section summary that build creates.
        LauncherLog.setListener(this::addLogLine);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Keeps the returning flag across recreation; onCreate reads it back.
        out.putBoolean("returning", returningFromGame);
    }

    @Override
    protected void onDestroy() {
        // Detaching the listener first stops LauncherLog from writing into views that are being
        // torn down. shutdown still finishes tasks already queued but accepts no new ones.
        LauncherLog.setListener(null);
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, because credentials and save files may have changed while the
        // login screen or the game was in front.
        refresh();
        if (returningFromGame) {
            // The flag is cleared before the check, so a later resume cannot schedule a second
            // upload for the same game session.
            returningFromGame = false;
            if (signedIn() && uploadAfter.isChecked()) {
                // The upload waits 1500 ms, and afterGame checks again whether the game process is
                // still alive before it syncs.
                main.postDelayed(this::afterGame, 1500);
            }
        }
    }

    private View build() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.BACKGROUND);
        // Lets the content fill the whole screen height even when it is shorter than the viewport.
        scroll.setFillViewport(true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 20);
        root.setPadding(pad, pad, pad, pad);
        scroll.addView(root);

        // Coffee tip link, top right.
        TextView coffee = Ui.text(this, "☕  Buy me a coffee",
                14, Ui.ACCENT, true);
        coffee.setGravity(Gravity.CENTER);
        coffee.setPadding(Ui.dp(this, 14), Ui.dp(this, 8),
                Ui.dp(this, 16), Ui.dp(this, 8));
        android.graphics.drawable.GradientDrawable pill =
                new android.graphics.drawable.GradientDrawable();
        pill.setCornerRadius(Ui.dp(this, 999));
        pill.setColor(0x26E8C46A);
        pill.setStroke(Ui.dp(this, 1.5f), Ui.ACCENT);
        coffee.setBackground(new android.graphics.drawable.RippleDrawable(
                android.content.res.ColorStateList.valueOf(0x55E8C46A), pill, null));
        coffee.setOnClickListener(v -> openCoffee());
        LinearLayout.LayoutParams cp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.gravity = Gravity.END;
        root.addView(coffee, cp);

        // Game logo, if the drawable is bundled.
        ImageView logo = new ImageView(this);
        // getIdentifier returns 0 when no drawable with that name exists. The image then stays
        // empty, but its 168 dp height is still reserved.
        int logoRes = getResources().getIdentifier("logo", "drawable", getPackageName());
        if (logoRes != 0) logo.setImageResource(logoRes);
        logo.setAdjustViewBounds(true);
        logo.setContentDescription("MOUSE: P.I. For Hire");
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(this, 168));
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.topMargin = Ui.dp(this, 4);
        root.addView(logo, lp);

        play = Ui.button(this, "Play", true);
        play.setOnClickListener(v -> onPlay());
        root.addView(play, Ui.matchWrap(this, 20));

        // Status line, hidden until something happens.
        LinearLayout statusLine = Ui.row(this);
        statusLine.setGravity(Gravity.CENTER);
        busyBar = new ProgressBar(this);
        busyBar.setVisibility(View.GONE);
        statusLine.addView(busyBar, new LinearLayout.LayoutParams(
                Ui.dp(this, 20), Ui.dp(this, 20)));
        status = Ui.text(this, "", 14, Ui.ACCENT, false);
        status.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        slp.leftMargin = Ui.dp(this, 8);
        statusLine.addView(status, slp);
        root.addView(statusLine, Ui.matchWrap(this, SECTION_GAP));
        statusLine.setVisibility(View.GONE);
        // Every setText on status shows or hides the row through showStatusRow, so callers only
        // set text and never manage the row's visibility.
        status.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int i, int b, int c) {}
            @Override public void afterTextChanged(android.text.Editable s) { showStatusRow(); }
        });
        // Stays null until this assignment, which is why showStatusRow checks for null first.
        statusRow = statusLine;

        // -- Section: game files.
        gameFiles = new GameCard(this, steamHost, REQ_GAME_FOLDER, REQ_FILE_ACCESS);
        root.addView(gameFiles.build(), Ui.matchWrap(this, SECTION_GAP));
        // No game files yet: open the card.
        if (GameFiles.current(this) == null) gameFiles.section.setExpanded(true, false);

        // -- Section: build the game from those files on this phone.
        Ui.Section buildGame = new Ui.Section(this, "Build on this phone", null)
                .link(() -> startActivity(new Intent().setClassName(getPackageName(),
                        "dev.valledex.build.BuildActivity")));
        // The link opens the build activity by class name, just like the button in launchGame's
        // dialog.
        buildGame.summary.setText("Make the game from your game files");
        root.addView(buildGame.root, Ui.matchWrap(this, SECTION_GAP));

        // -- Section: Steam Cloud saves
        steamSection = new Ui.Section(this, "Steam Cloud saves", "steam");
        root.addView(steamSection.root, Ui.matchWrap(this, SECTION_GAP));
        LinearLayout cloud = steamSection.body;
        account = Ui.text(this, "Sign in to keep this phone's saves in sync "
                + "with your PC.", 14, Ui.DIM, false);
        cloud.addView(account);
        saves = Ui.text(this, "", 14, Ui.DIM, false);
        cloud.addView(saves, Ui.matchWrap(this, 2));
        LinearLayout cloudRow = Ui.row(this);
        signIn = Ui.button(this, "Sign in", false);
        signIn.setOnClickListener(v -> onSignInOut());
        cloudRow.addView(signIn, Ui.weight(this, 0));
        sync = Ui.button(this, "Sync now", false);
        sync.setOnClickListener(v -> runSync(CloudSync.Mode.SYNC, null));
        cloudRow.addView(sync, Ui.weight(this, 8));
        more = Ui.button(this, "More…", false);
        more.setOnClickListener(v -> onMore());
        cloudRow.addView(more, Ui.weight(this, 8));
        cloud.addView(cloudRow, Ui.matchWrap(this, 12));
        syncBefore = check("Download newer cloud saves before playing",
                "sync_before", true);
        cloud.addView(syncBefore, Ui.matchWrap(this, 8));
        uploadAfter = check("Upload saves after playing", "upload_after", true);
        cloud.addView(uploadAfter);

        // -- Section: sound.
        sound = new WwiseCard(this, REQ_WWISE_FOLDER, REQ_WWISE_ACCESS);
        root.addView(sound.build(), Ui.matchWrap(this, SECTION_GAP));

        // -- Section: rendering.
        root.addView(new RenderCard(this, prefs).build(),
                Ui.matchWrap(this, SECTION_GAP));

        // -- Section: frame generation.
        frameGen = new FrameGenCard(this, prefs, REQ_LOSSLESS_DLL, steamHost);
        root.addView(frameGen.build(), Ui.matchWrap(this, SECTION_GAP));

        // -- Section: foldables
        Ui.Section zfold = new Ui.Section(this, "Foldables", "fold");
        root.addView(zfold.root, Ui.matchWrap(this, SECTION_GAP));
        CheckBox tabletop = check("Half-folded mode", "tabletop", true);
        // This replaces the listener that check installed, so it has to write the preference
        // itself as well as update the summary.
        tabletop.setOnCheckedChangeListener((b, on) -> {
            prefs.edit().putBoolean("tabletop", on).apply();
            zfold.summary.setText(on ? "Half-folded mode on" : "Half-folded mode off");
        });
        // The listener fires only on changes, so the starting summary is set here from the
        // restored state.
        zfold.summary.setText(tabletop.isChecked()
                ? "Half-folded mode on" : "Half-folded mode off");
        zfold.body.addView(tabletop);
        zfold.body.addView(Ui.text(this, "Hold the phone half open like a laptop: "
                + "the game takes the half above the fold, the on-screen controls "
                + "the half below it.", 14, Ui.DIM, false),
                Ui.matchWrap(this, 4));

        // -- Section: activity log
        logSection = new Ui.Section(this, "Activity", "log");
        root.addView(logSection.root, Ui.matchWrap(this, SECTION_GAP));
        logSection.summary.setText("Nothing yet");
        log = Ui.text(this, "", 12, Ui.DIM, false);
        log.setTypeface(android.graphics.Typeface.MONOSPACE);
        logSection.body.addView(log);

        return scroll;
    }

    /** The status row is only worth the space when it says something. */
    private void showStatusRow() {
        if (statusRow == null) return;
        // The row stays visible while busy even with empty text, so the spinner can show.
        statusRow.setVisibility(busy || status.length() > 0
                ? View.VISIBLE : View.GONE);
    }

    /** A checkbox bound to a boolean preference. */
    private CheckBox check(String label, String pref, boolean def) {
        // The box takes its starting state from the preference, or from def when the key is
        // missing, and writes every toggle back at once with apply.
        CheckBox box = new CheckBox(this);
        box.setText(label);
        box.setTextColor(Ui.TEXT);
        box.setButtonTintList(android.content.res.ColorStateList.valueOf(Ui.ACCENT));
        box.setChecked(prefs.getBoolean(pref, def));
        // The listener is attached after setChecked, so setting the starting state does not write
        // the preference back.
        box.setOnCheckedChangeListener((b, on) -> prefs.edit().putBoolean(pref, on).apply());
        return box;
    }

    private void addLogLine(String line) {
        logLines.addLast(line);
        while (logLines.size() > 12) logLines.removeFirst();
        log.setText(String.join("\n", logLines));
        // A collapsed Activity section still shows the newest line as its summary.
        logSection.summary.setText(line);
    }

    private void openCoffee() {
        if (BUY_ME_A_COFFEE_URL.isEmpty()) {
            Toast.makeText(this, "Coming soon", Toast.LENGTH_SHORT).show();
            return;
        }
        // Without an app that can open the link, startActivity throws; the failure is only logged.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(BUY_ME_A_COFFEE_URL)));
        } catch (Exception e) {
            LauncherLog.log("No browser to open the link", e);
        }
    }

    private void refresh() {
        // Credentials are read again on every refresh instead of cached, so sign-in, sign-out and
        // expiry all show up here.
        TokenStore.Credentials creds = tokens.read();
        // The collapsed summary shows the sign-in state.
        steamSection.summary.setText(creds == null
                ? "Not signed in" : "Signed in as " + creds.accountName);
        account.setVisibility(creds == null ? View.VISIBLE : View.GONE);
        signIn.setText(creds == null ? "Sign in" : "Sign out");
        saves.setText(describeLocalSaves());
        Ui.enable(play, !busy);
        Ui.enable(signIn, !busy);
        // Sync needs both an idle state and credentials. The two checkboxes below depend only on
        // credentials, so they stay usable during a sync.
        Ui.enable(sync, !busy && creds != null);
        Ui.enable(more, !busy);
        Ui.enable(syncBefore, creds != null);
        Ui.enable(uploadAfter, creds != null);
        busyBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        showStatusRow();
        if (frameGen != null) frameGen.refresh();
        if (gameFiles != null) gameFiles.refresh();
        if (sound != null) sound.refresh();
    }

    private String describeLocalSaves() {
        // Looks only at .rsf files whose names do not start with a dot; listFiles returns null
        // when the folder is missing, and then the count stays 0.
        File dir = CloudSync.saveDir(this);
        File[] files = dir.listFiles((d, name) -> name.endsWith(".rsf") && !name.startsWith("."));
        int count = 0;
        long newest = 0;
        if (files != null) {
            for (File f : files) {
                // Only names starting with save or checkpoint count as slots, but the newest time
                // is taken over every matching .rsf file. Example: save1.rsf, checkpoint.rsf and
                // options.rsf give a count of 2, with the newest time taken from all three.
                if (f.getName().startsWith("save") || f.getName().startsWith("checkpoint")) count++;
                newest = Math.max(newest, f.lastModified());
            }
        }
        // With no slot files this message is returned even if other .rsf files exist.
        if (count == 0) return "On this phone: no saved games yet.";
        return "On this phone: " + count + " save slot(s), last changed "
                + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(new Date(newest)) + ".";
    }

    private boolean signedIn() {
        return tokens.read() != null;
    }

    private void setBusy(boolean b, String message) {
        busy = b;
        // A null message keeps the current status text; refresh then updates the buttons and the
        // spinner.
        if (message != null) status.setText(message);
        refresh();
    }

    // -- Sign-in / sign-out --

    private void onSignInOut() {
        if (tokens.read() == null) {
            // With no continuation set, onActivityResult falls back to a plain sync after a
            // successful login.
            startActivityForResult(new Intent(this, LoginActivity.class), REQ_LOGIN);
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Sign out of Steam?")
                .setMessage("Saves on this phone stay. Cloud sync stops until "
                        + "you sign in again.")
                .setPositiveButton("Sign out", (d, w) -> {
                    // Clears the stored tokens and calls CloudSync.Manifest.forget; the phone's
                    // save files are left in place.
                    tokens.clear();
                    CloudSync.Manifest.forget(this);
                    LauncherLog.log("Signed out of Steam");
                    // Setting empty text hides the status row through the text watcher.
                    status.setText("");
                    refresh();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    @Override
    protected void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);
        // Picker results go to their cards first; only REQ_LOGIN goes on to the sign-in handling.
        if (req == REQ_LOSSLESS_DLL) {
            frameGen.onPicked(result, data);
            return;
        }
        if (req == REQ_GAME_FOLDER) {
            gameFiles.onPicked(result, data);
            return;
        }
        if (req == REQ_WWISE_FOLDER) {
            sound.onPicked(result, data);
            return;
        }
        if (req != REQ_LOGIN) return;
        // The continuation is taken and cleared before the result is checked, so a cancelled login
        // cannot leave it behind to run after some later login.
        Runnable next = afterSignIn;
        afterSignIn = null;
        if (result != RESULT_OK) return;
        refresh();
        // On success it runs the waiting action, or a plain sync when the login came from the Sign
        // in button.
        if (next != null) next.run(); else runSync(CloudSync.Mode.SYNC, null);
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] results) {
        super.onRequestPermissionsResult(req, perms, results);
        // Request codes the launcher did not issue are ignored.
        if (req == REQ_FILE_ACCESS) gameFiles.onAccessResult();
        if (req == REQ_WWISE_ACCESS) sound.onAccessResult();
    }

    /** Starts the Steam login and runs the given action once it succeeds. */
    void signInThen(Runnable then) {
        // Only one continuation is kept; a second call before the login returns replaces the
        // first.
        afterSignIn = then;
        startActivityForResult(new Intent(this, LoginActivity.class), REQ_LOGIN);
    }

    // -- More... menu --

    private void onMore() {
        // The position of each item is the which index checked below: 0, 1, then 2.
        String[] items = {
                "Replace the phone's saves with Steam Cloud",
                "Replace Steam Cloud with the phone's saves",
                "Back up the phone's saves now",
        };
        new AlertDialog.Builder(this)
                .setTitle("Saves")
                .setItems(items, (d, which) -> {
                    // Both cloud options go through confirm, which refuses when signed out. The
                    // backup option below works without signing in.
                    if (which == 0) confirm("Replace the phone's saves?",
                            "Every save on this phone is replaced by the Steam Cloud copy. "
                                    + "The current files are backed up first (SaveBackups).",
                            () -> runSync(CloudSync.Mode.CLOUD_WINS, null));
                    else if (which == 1) confirm("Replace the Steam Cloud saves?",
                            "Steam Cloud gets exactly the saves on this phone; cloud saves "
                                    + "that are not on the phone are deleted. Your PC downloads "
                                    + "them the next time Steam starts the game.",
                            () -> runSync(CloudSync.Mode.PHONE_WINS, null));
                    else worker.execute(() -> {
                        try {
                            File b = CloudSync.backup(this, "manual");
                            // backup returns null when there is nothing to back up.
                            LauncherLog.log(b == null ? "Nothing to back up"
                                    : "Backup in Android/data/" + getPackageName()
                                    + "/files/SaveBackups/" + b.getName());
                        } catch (Exception e) {
                            LauncherLog.log("Backup failed", e);
                        }
                    });
                })
                .show();
        // Logged as soon as the dialog opens, whichever item the user picks later.
        if (!signedIn()) LauncherLog.log("(sign in to use the cloud options)");
    }

    private void confirm(String title, String message, Runnable action) {
        // Checked before the dialog is shown, so the user is never asked to confirm an action that
        // cannot run.
        if (!signedIn()) {
            LauncherLog.log("Sign in to Steam first");
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Replace", (d, w) -> action.run())
                .setNegativeButton("Cancel", null)
                .show();
    }

    // -- Play --

    private void onPlay() {
        if (busy) return;
        // The sync is skipped when signed out, when the user turned it off, or when the game
        // process already exists; in those cases the game starts at once.
        if (!signedIn() || !syncBefore.isChecked() || gameRunning()) {
            launchGame();
            return;
        }
        // launchGame is the continuation. runSync still calls it after a failure or an expired
        // sign-in, but not after a cancelled conflict or when the game blocks a download.
        runSync(CloudSync.Mode.SYNC, this::launchGame);
    }

    /** Called on resume after the game; uploads whatever it saved. */
    private void afterGame() {
        // Runs from a delayed post, so it checks busy and sign-in again at the time it actually
        // runs.
        if (busy || !signedIn()) return;
        if (gameRunning()) {
            LauncherLog.log("Game still running; saves will sync next time");
            return;
        }
        runSync(CloudSync.Mode.SYNC, null);
    }

    private void launchGame() {
        // A non-null reason means the game has not been built yet; the dialog shows that reason
        // and leads to the build screen.
        String why = GameCode.missing(this);
        if (why != null) {
            LauncherLog.log("Play: " + why);
            status.setText("Build the game first.");
            new AlertDialog.Builder(this)
                    .setTitle("The game is not built yet")
                    .setMessage("This app carries no game: it builds it on this "
                            + "phone from your own copy. Still missing: " + why + ".\n\n"
                            + "1. Get the game's files under \"Game files\" (from Steam, or a folder you copied over).\n"
                            + "2. Open \"Build on this phone\" and press Start.")
                    .setPositiveButton("Open the build screen", (d, w) ->
                            startActivity(new Intent().setClassName(getPackageName(),
                                    "dev.valledex.build.BuildActivity")))
                    .setNegativeButton("Not now", null)
                    .show();
            return;
        }
        try {
            Intent game = new Intent().setClassName(getPackageName(), GAME_ACTIVITY);
            // Set before startActivity, so the next onResume treats the return as the end of a
            // game session; it is reset if the launch throws.
            returningFromGame = true;
            status.setText("");
            startActivity(game);
        } catch (Exception e) {
            returningFromGame = false;
            LauncherLog.log("Could not start the game", e);
        }
    }

    private boolean gameRunning() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
        // A null list is treated as not running.
        if (procs == null) return false;
        for (ActivityManager.RunningAppProcessInfo p : procs) {
            // Counts as running when any listed process has exactly this package's name.
            if (getPackageName().equals(p.processName)) return true;
        }
        return false;
    }

    // -- Steam sync --

    private void runSync(CloudSync.Mode mode, Runnable onFinished) {
        TokenStore.Credentials creds = tokens.read();
        // When signed out, the continuation runs at once. When busy, it is dropped and nothing
        // runs.
        if (creds == null || busy) {
            if (onFinished != null && !busy) onFinished.run();
            return;
        }
        // Runs on the main thread before the task is queued, so the buttons are disabled before
        // any work starts.
        setBusy(true, "Checking Steam Cloud…");
        worker.execute(() -> {
            // Each sync gets its own session, and the finally block closes it on every path,
            // including the early returns.
            SteamSession session = new SteamSession();
            try {
                session.logOn(creds);
                SteamCloud cloud = new SteamCloud(session);

                CloudSync.Plan plan = CloudSync.plan(this, cloud,
                        creds.accountName, mode);

                if (!plan.with(CloudSync.Action.CONFLICT).isEmpty()) {
                    // Blocks this worker until the user answers; null means cancel, and nothing
                    // has been written at that point.
                    Boolean useCloud = askConflict(plan);
                    if (useCloud == null) {
                        LauncherLog.log("Sync cancelled; nothing changed");
                        // A cancelled sync passes no continuation, so Play does not start the game
                        // afterwards.
                        endSync("Sync cancelled.", null);
                        return;
                    }
                    // true makes Steam Cloud win every conflict, false makes the phone win.
                    plan.resolve(useCloud);
                }

                // Don't replace phone saves while the game is running.
                if (plan.writesPhone() && gameRunning()) {
                    LauncherLog.log("The game is running; close it before downloading saves");
                    endSync("Close the game first, then sync.", null);
                    return;
                }
                // The continuation still runs when nothing needs syncing, which is how Play
                // reaches the game after a clean check. apply still records the baselines of files
                // that match on both sides.
                if (plan.nothingToDo()) {
                    CloudSync.apply(this, cloud, creds.accountName, plan);
                    endSync("Saves are in sync with Steam Cloud.", onFinished);
                    return;
                }

                // Posted because this code runs on the worker thread.
                main.post(() -> status.setText("Syncing: " + plan.summary() + "…"));
                // apply returns the number of files that failed; 0 gives the success message.
                int failed = CloudSync.apply(this, cloud, creds.accountName, plan);
                endSync(failed == 0 ? "Synced: " + plan.summary() + "."
                        : failed + " file(s) failed to sync; see Activity.", onFinished);
            } catch (SteamSession.SignedOutException e) {
                LauncherLog.log(e.getMessage());
                // Clearing the tokens makes the next refresh show the signed-out state. The
                // continuation still runs, so Play still starts the game.
                tokens.clear();
                endSync("Steam sign-in expired. Sign in again.", onFinished);
            } catch (Throwable t) {
                LauncherLog.log("Sync failed", t);
                endSync("Sync failed: " + LauncherLog.describe(t), onFinished);
            } finally {
                session.close();
            }
        });
    }

    /** Posts the final state to the UI thread and clears the busy flag. */
    private void endSync(String message, Runnable onFinished) {
        main.post(() -> {
            // busy is cleared before the continuation runs, so a continuation that starts another
            // sync is not dropped by the busy check.
            setBusy(false, message);
            if (onFinished != null) onFinished.run();
        });
    }

    /**
     * Shows every conflicting file with both timestamps and blocks for an
     * answer: true = Steam Cloud wins, false = phone wins, null = cancel.
     * Runs on the worker thread.
     */
    private Boolean askConflict(CloudSync.Plan plan) throws InterruptedException {
        // Captured lambdas cannot change locals, so the arrays hold the answer. A separate
        // answered flag is needed because null is itself a valid answer.
        final Object lock = new Object();
        final Boolean[] answer = {null};
        final boolean[] answered = {false};

        StringBuilder detail = new StringBuilder(
                "These saves changed both on this phone and in Steam Cloud since "
                        + "they were last synced:\n");
        DateFormat fmt = DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.SHORT);
        // localSha being null marks a file deleted on the phone, and a null cloud entry marks one
        // deleted in the cloud. The cloud timestamp is in seconds and is multiplied by 1000 to
        // give milliseconds; for example, 60 becomes 60000.
        for (CloudSync.Item c : plan.with(CloudSync.Action.CONFLICT)) {
            detail.append("\n• ").append(c.name)
                    .append("\n   phone: ").append(c.localSha == null ? "deleted"
                            : fmt.format(new Date(c.local.lastModified())))
                    .append("   cloud: ").append(c.cloud == null ? "deleted"
                            : fmt.format(new Date(c.cloud.timestamp * 1000L)));
        }
        detail.append("\n\nKeep which side? The other side's files are replaced "
                + "(phone files are backed up first).");

        // The dialog must be built on the main thread while this worker waits below.
        main.post(() -> {
            // Hide the spinner while the dialog waits for an answer.
            busyBar.setVisibility(View.GONE);
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("Save conflict")
                    .setMessage(detail.toString())
                    .setPositiveButton("Use Steam Cloud", (d, w) -> reply(lock, answer,
                            answered, true))
                    .setNegativeButton("Use this phone", (d, w) -> reply(lock, answer,
                            answered, false))
                    .setNeutralButton("Cancel", (d, w) -> reply(lock, answer,
                            answered, null))
                    .setOnCancelListener(d -> reply(lock, answer, answered, null))
                    .create();
            dialog.show();
            // Left-align the list of files.
            TextView msg = dialog.findViewById(android.R.id.message);
            if (msg != null) msg.setGravity(Gravity.START);
        });

        // The loop waits on the flag rather than a single wait, so a spurious wakeup cannot return
        // before the user has answered.
        synchronized (lock) {
            while (!answered[0]) lock.wait();
        }
        // The spinner that was hidden while the dialog was open is shown again.
        main.post(() -> busyBar.setVisibility(View.VISIBLE));
        return answer[0];
    }

    private static void reply(Object lock, Boolean[] answer, boolean[] answered,
                              Boolean value) {
        synchronized (lock) {
            // The first answer wins; any later reply is ignored, so the value cannot change after
            // the worker has woken up.
            if (answered[0]) return;
            answer[0] = value;
            answered[0] = true;
            lock.notifyAll();
        }
    }

}
