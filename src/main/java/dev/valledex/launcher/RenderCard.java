/*
 * Builds the settings section for render scale, FSR upscaling and heat control, and writes each
 * user change straight to SharedPreferences. The seek bar works in indices into STOPS rather than
 * in percent. Its starting position comes from snapping the stored scale with stopOf, and moving
 * it stores STOPS[index] under render_scale. Both checkboxes are made by check, and every change
 * calls refresh, which redraws the scale label and the section summary from the widgets' current
 * state.
 */
package dev.valledex.launcher;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import dev.valledex.shell.HeatControl;

import java.util.Locale;

/**
 * Controls for the render scale, FSR 1 upscaling and automatic heat control.
 *
 * Holds no values itself; every change goes straight back into
 * SharedPreferences.
 */
final class RenderCard {

    /** The scale stops the seek bar offers, in percent. */
    private static final int[] STOPS = {50, 55, 60, 65, 70, 75, 80, 85, 90, 100};

    private final Activity activity;
    private final SharedPreferences prefs;

    /**
     * These are null until build runs; refresh guards on scaleLabel.
     */
    private Ui.Section section;
    private TextView scaleLabel;
    private SeekBar scale;
    private CheckBox fsr;
    private CheckBox heat;

    RenderCard(Activity activity, SharedPreferences prefs) {
        this.activity = activity;
        this.prefs = prefs;
    }

    LinearLayout build() {
        section = new Ui.Section(activity, "Render scale & heat", "render");
        LinearLayout body = section.body;

        body.addView(Ui.text(activity, "The game draws its picture at this share of its "
                + "Resolution setting and stretches it to the screen. Lower runs cooler "
                + "and faster; on a tablet at a high resolution the GPU can otherwise run "
                + "at its limit (around 105 °C) the whole time.", 14, Ui.DIM, false));

        scaleLabel = Ui.text(activity, "", 14, Ui.TEXT, false);
        body.addView(scaleLabel, Ui.matchWrap(activity, 12));
        scale = new SeekBar(activity);
        // Ten stops give progress values 0 to 9, and each one is an index into STOPS.
        scale.setMax(STOPS.length - 1);
        scale.setProgressTintList(ColorStateList.valueOf(Ui.ACCENT));
        scale.setThumbTintList(ColorStateList.valueOf(Ui.ACCENT));
        // A stored value between stops snaps down, e.g. 72 gives index 4 (70 %). Below 50 gives
        // index 0.
        scale.setProgress(stopOf(HeatControl.scalePercent(prefs)));
        // The listener is attached after the initial setProgress, so loading the stored value
        // neither writes it back nor triggers a refresh.
        scale.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int v, boolean user) {
                // Only user moves are saved, and the value is the percent: index 9 stores 100,
                // never 9 or 95.
                if (user) prefs.edit().putInt("render_scale", STOPS[v]).apply();
                refresh();
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {}
        });
        body.addView(scale, Ui.matchWrap(activity, 2));

        fsr = check("FSR 1 upscaling (sharper edges than plain stretching)",
                "render_fsr", false);
        body.addView(fsr, Ui.matchWrap(activity, 6));
        body.addView(Ui.text(activity, "Used whenever the game draws below 100 %, including "
                + "when heat control lowers it.", 13, Ui.DIM, false));

        heat = check("Automatic heat control", "heat_control", true);
        body.addView(heat, Ui.matchWrap(activity, 10));
        // Locale.ROOT keeps the number formatting the same on every device locale, and %.0f rounds
        // the temperatures to whole degrees.
        body.addView(Ui.text(activity, String.format(Locale.ROOT,
                "While the GPU is above %.0f °C the render scale goes down a step at a time, "
                + "and back up once it has cooled below %.0f °C. It never goes below %d %%.",
                HeatControl.HOT, HeatControl.COOL, HeatControl.MIN_SCALE), 13,
                Ui.DIM, false));

        body.addView(Ui.text(activity,
                "Changes apply the next time the game starts.", 13, Ui.DIM, false),
                Ui.matchWrap(activity, 10));

        // One refresh once every widget exists, which fills the label and summary that the silent
        // setup left empty.
        refresh();
        return section.root;
    }

    /** A checkbox that persists the moment it changes. */
    private CheckBox check(String text, String key, boolean def) {
        CheckBox c = new CheckBox(activity);
        c.setText(text);
        c.setTextColor(Ui.TEXT);
        c.setButtonTintList(ColorStateList.valueOf(Ui.ACCENT));
        // The saved state is loaded before the listener is attached, so loading it writes nothing
        // back.
        c.setChecked(prefs.getBoolean(key, def));
        c.setOnCheckedChangeListener((v, on) -> {
            prefs.edit().putBoolean(key, on).apply();
            refresh();
        });
        return c;
    }

    /**
     * The index of the highest stop at or below the given percent, or of the
     * lowest stop when the percent is below all of them.
     */
    private static int stopOf(int percent) {
        // Scans from the highest stop down: 97 returns index 8 (90) and 120 returns index 9 (100).
        for (int i = STOPS.length - 1; i >= 0; i--) if (percent >= STOPS[i]) return i;
        return 0;
    }

    /** Updates the scale label and the section summary. */
    void refresh() {
        if (scaleLabel == null) return;
        int pct = STOPS[scale.getProgress()];
        scaleLabel.setText(String.format(Locale.ROOT, "Render scale: %d %%", pct));

        // A checkbox not yet built counts as off, because fsr exists before heat during build.
        boolean heatOn = heat != null && heat.isChecked();
        boolean upscaling = fsr != null && fsr.isChecked();
        // "%%%s" prints a literal percent sign and then the optional FSR part, giving for example
        // "80 % · FSR · heat control on".
        section.summary.setText(String.format(Locale.ROOT,
                "%d %%%s · heat control %s", pct, upscaling ? " · FSR" : "",
                heatOn ? "on" : "off"));
    }
}
