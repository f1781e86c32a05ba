/*
 * Builds the "Sound" card and keeps it in step with two pieces of state: which Wwise libraries are
 * on the phone (WwiseFiles.missing) and whether Wwise is wanted (GameCode). build() must run
 * first, since it creates the views and then calls refresh. Every later action calls refresh
 * again, which works out the summary, the status line, and the filled and enabled buttons.
 * onPicked imports a folder on a background thread. That thread posts progress and the outcome
 * back through the main-thread Handler, while the importing flag stops refresh from overwriting
 * those messages.
 */
package dev.valledex.launcher;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import dev.valledex.shell.GameCode;

import java.io.File;
import java.util.List;

/**
 * The "Sound" card: the game plays with the built-in sound engine, or with Wwise's own libraries
 * once they are imported (WwiseFiles) from a folder or an Android build archive.
 */
final class WwiseCard {

    private final Activity activity;
    private final int pickRequest;
    private final int accessRequest;
    /**
     * The import thread posts every view change through this, because views may only be touched on
     * the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Set on the main thread while an import runs, so refresh leaves its status line alone. */
    private boolean importing;

    /**
     * These views are null until build() runs, and refresh returns early until then by checking
     * state.
     */
    private Ui.Section section;
    private TextView state;
    private Button builtin;
    private Button wwise;
    private Button choose;
    private Button remove;

    /** pickRequest and accessRequest are the request codes of the folder picker and the storage permission. */
    WwiseCard(Activity activity, int pickRequest, int accessRequest) {
        this.activity = activity;
        this.pickRequest = pickRequest;
        this.accessRequest = accessRequest;
    }

    LinearLayout build() {
        section = new Ui.Section(activity, "Sound", "sound");
        LinearLayout body = section.body;
        body.addView(Ui.text(activity, "The game plays with the built-in sound engine, or with Wwise "
                + WwiseFiles.VERSION + " when you import its Android libraries: choose a folder holding them, "
                + "or an Android build .tar.xz of Wwise.", 14, Ui.DIM, false));
        state = Ui.text(activity, "", 14, Ui.TEXT, false);
        body.addView(state, Ui.matchWrap(activity, 10));

        LinearLayout engines = Ui.row(activity);
        builtin = Ui.button(activity, "Built-in", false);
        builtin.setOnClickListener(v -> choose(false));
        engines.addView(builtin, Ui.weight(activity, 0));
        wwise = Ui.button(activity, "Wwise", false);
        wwise.setOnClickListener(v -> choose(true));
        engines.addView(wwise, Ui.weight(activity, 8));
        body.addView(engines, Ui.matchWrap(activity, 10));

        LinearLayout files = Ui.row(activity);
        choose = Ui.button(activity, "Choose folder…", false);
        choose.setOnClickListener(v -> onChoose());
        files.addView(choose, Ui.weight(activity, 0));
        remove = Ui.button(activity, "Remove", false);
        remove.setOnClickListener(v -> {
            // Clearing the choice as well as the files means the stored preference no longer asks
            // for an engine that is gone.
            WwiseFiles.remove(activity);
            GameCode.setWantsWwise(activity, false);
            LauncherLog.log("Wwise libraries removed; the built-in sound engine plays");
            refresh();
        });
        files.addView(remove, Ui.weight(activity, 8));
        body.addView(files, Ui.matchWrap(activity, 8));

        // This first refresh fills the summary, status and buttons now that the views exist.
        refresh();
        return section.root;
    }

    private void choose(boolean useWwise) {
        GameCode.setWantsWwise(activity, useWwise);
        refresh();
    }

    void refresh() {
        // Nothing to fill before build() has made the views.
        if (state == null) return;
        List<String> missing = WwiseFiles.missing(activity);
        boolean ready = missing.isEmpty();
        // Wwise counts as chosen only while its libraries are there.
        boolean useWwise = ready && GameCode.wantsWwise(activity);
        // The summary names Wwise only when it is both wanted and fully present, so a stored wish
        // without its files shows the built-in engine.
        section.summary.setText(useWwise ? "Wwise " + WwiseFiles.VERSION : "Built-in sound engine");
        if (!importing) {
            state.setText(ready ? "Wwise " + WwiseFiles.VERSION + " is on this phone."
                    : missing.size() == WwiseFiles.NAMES.length ? "Wwise is not on this phone."
                    : "Still missing: " + String.join(", ", missing));
        }
        // The chosen engine is shown as the filled button.
        builtin.setBackground(Ui.button(activity, "", !useWwise).getBackground());
        // The text colour contrasts with the background borrowed above: the filled button gets
        // BACKGROUND and the outlined one gets TEXT.
        builtin.setTextColor(useWwise ? Ui.TEXT : Ui.BACKGROUND);
        wwise.setBackground(Ui.button(activity, "", useWwise).getBackground());
        wwise.setTextColor(useWwise ? Ui.BACKGROUND : Ui.TEXT);
        // During an import every button is disabled, so the files cannot be removed or imported
        // twice while the thread writes them.
        Ui.enable(wwise, ready && !importing);
        Ui.enable(builtin, !importing);
        Ui.enable(choose, !importing);
        // Remove is enabled once any library is present, that is, once missing is shorter than the
        // full list of names.
        Ui.enable(remove, !importing && missing.size() < WwiseFiles.NAMES.length);
    }

    private void onChoose() {
        GameCard.chooseFolder(activity, pickRequest, accessRequest);
    }

    void onAccessResult() {
        // Goes on to the picker only when the permission was granted.
        if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            LauncherLog.log("Without the storage permission the Wwise folder cannot be read");
            return;
        }
        // With the permission granted, the folder picker is requested again.
        onChoose();
    }

    void onPicked(int resultCode, Intent data) {
        // A cancelled picker returns quietly.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return;
        // A null result means the chosen Uri has no file path. This message is set directly and
        // stays until the next refresh.
        File folder = GameFiles.pathOf(data.getData());
        if (folder == null) {
            state.setText("That place is not a folder on this phone's storage.");
            return;
        }
        // The flag is set before refresh, so refresh disables the buttons and leaves the status
        // line to the progress messages.
        importing = true;
        refresh();
        // Reading a .tar.xz takes a while, so the import runs off the main thread.
        Thread thread = new Thread(() -> {
            String outcome;
            try {
                WwiseFiles.Result result = WwiseFiles.importFrom(activity, folder,
                        message -> main.post(() -> state.setText(message)));
                // For example, imported [a, b] and wrongVersion [c] give "Imported a, b. Refused
                // as another version than …: c."
                outcome = (result.imported.isEmpty() ? "No Wwise libraries were imported from "
                        + GameFiles.shown(folder) + "." : "Imported " + String.join(", ", result.imported) + ".")
                        + (result.wrongVersion.isEmpty() ? "" : " Refused as another version than "
                        + WwiseFiles.VERSION + ": " + String.join(", ", result.wrongVersion) + ".");
            } catch (Exception e) {
                LauncherLog.log("Wwise import failed", e);
                outcome = "The import failed: " + LauncherLog.describe(e);
            }
            LauncherLog.log(outcome);
            // The posted lambda needs an effectively final copy, because outcome is assigned in
            // two branches.
            String shown = outcome;
            main.post(() -> {
                // The flag is cleared before refresh so the buttons enable again, and the text is
                // set after refresh so the outcome replaces refresh's status line.
                importing = false;
                refresh();
                state.setText(shown);
            });
        }, "Wwise-import");
        // As a daemon thread it does not keep the process from exiting.
        thread.setDaemon(true);
        thread.start();
    }
}
