package dev.valledex.shell;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;

/**
 * Tabletop posture: half open with the fold across the window, the game is
 * pinned above the fold and the host lays the controls out below it. Follows
 * the fold from the window extensions where they exist, otherwise the hinge
 * sensor; a {@code tabletop_force} file overrides both.
 */
final class TabletopMode implements SensorEventListener, FoldInfo.Listener {
    private static final String TAG = "MouseTabletop";

    private static final long SETTLE_MS = 350;
    private static final long FOLD_SETTLE_MS = 150;

    /** Hysteresis, so noise near the threshold can't flicker the layout. */
    private static final float ENTER_MIN = 50f, ENTER_MAX = 150f;
    private static final float EXIT_MIN = 35f, EXIT_MAX = 165f;

    /**
     * Delay before the window may go back to landscape, and how long an upright
     * window without a fold across it is given before going back.
     */
    private static final long RELEASE_UPRIGHT_MS = 300, UPRIGHT_GIVE_UP_MS = 2000;

    private final Activity activity;
    private final View root, game;
    private final Host host;

    /** The window extensions report the fold itself; {@code null} falls back to the
     * hinge sensor. */
    private final FoldInfo foldInfo;
    private final SensorManager sensors;
    private final Sensor hinge;
    private FoldInfo.Fold fold;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable apply = this::apply;
    private final Runnable restoreGame = this::restoreGameLayout;
    private final Runnable releaseUpright = this::releaseUprightNow;
    private final Runnable giveUpUpright = this::giveUpUprightNow;

    /** -1 = hardware decides, 1 = always tabletop, 0 = never ({@code tabletop_force}). */
    private int forced = -1;
    private boolean listening, active, sensorSaysHalf;
    private TabletopGeometry geometry;

    TabletopMode(Activity activity, View root, View game, Host host) {
        this.activity = activity;
        this.root = root;
        this.game = game;
        this.host = host;

        if (FoldInfo.available()) {
            foldInfo = new FoldInfo(activity, this);
            sensors = null;
            hinge = null;
            Log.i(TAG, "Following the fold reported by the window extensions");
        } else {
            foldInfo = null;
            sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
            hinge = sensors != null ? sensors.getDefaultSensor(Sensor.TYPE_HINGE_ANGLE) : null;
            Log.i(TAG, hinge != null
                    ? "No window extensions; hinge sensor: " + hinge.getName()
                    : "No window extensions and no hinge sensor; tabletop mode only by tabletop_force");
        }

        // Lay out again whenever the root changes size.
        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            // Only size changes count; a move alone does not lay out again.
            if (r - l == or - ol && b - t == ob - ot) return;
            handler.post(apply);
        });
    }

    /**
     * The file is read again every second while resumed. A change cancels any delayed apply and
     * applies at once.
     */
    private final Runnable pollKnob = new Runnable() {
        @Override public void run() {
            int f = readKnob();
            if (f != forced) {
                forced = f;
                Log.i(TAG, "tabletop_force=" + forced);
                handler.removeCallbacks(apply);
                handler.post(apply);
            }
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * {@code tabletop_force} in the app's external files dir (starting with
     * {@code 1}: always, anything else: never, absent: the hardware decides).
     */
    private int readKnob() {
        File d = activity.getExternalFilesDir(null);
        File f = d == null ? null : new File(d, "tabletop_force");
        // A missing file or a failed read both mean the hardware decides.
        if (f == null || !f.isFile()) return -1;
        try {
            return ControlsLayout.readText(f).trim().startsWith("1") ? 1 : 0;
        } catch (IOException e) {
            return -1;
        }
    }

    boolean isActive() { return active; }
    TabletopGeometry geometry() { return active ? geometry : null; }

    void onResume() {
        // Removing the callback first keeps repeated resumes from running two polling loops.
        handler.removeCallbacks(pollKnob);
        handler.post(pollKnob);
        if (foldInfo != null) {
            foldInfo.start();
            return;
        }
        // This guard prevents a second registration. If registration fails, listening stays false
        // and onPause does not unregister.
        if (hinge == null || listening) return;
        listening = sensors.registerListener(this, hinge, SensorManager.SENSOR_DELAY_UI);
    }

    void onPause() {
        handler.removeCallbacks(pollKnob);
        if (foldInfo != null) foldInfo.stop();
        if (!listening) return;
        sensors.unregisterListener(this);
        listening = false;
    }

    void onDestroy() {
        onPause();
        // This drops every pending delayed apply, restore and upright step, so none of them runs
        // after destroy.
        handler.removeCallbacksAndMessages(null);
        active = false;
    }

    // -- The fold, as the system drew it ----------------------------------------

    @Override
    public void onFoldChanged(FoldInfo.Fold f) {
        // Only a change in presence or half-open state is logged, not a change in bounds. Each
        // report restarts the delay, so a burst ends in one apply 150 ms after the last report.
        if (!sameShape(fold, f))
            Log.i(TAG, f != null ? "Fold: " + f : "No fold across the window");
        fold = f;
        // Let the fold settle before laying out again.
        handler.removeCallbacks(apply);
        handler.postDelayed(apply, FOLD_SETTLE_MS);
    }

    private static boolean sameShape(FoldInfo.Fold a, FoldInfo.Fold b) {
        return (a != null && a.halfOpen) == (b != null && b.halfOpen)
                && (a == null) == (b == null);
    }

    // -- The hinge sensor, where the system has nothing to say --------------------

    @Override
    public void onSensorChanged(SensorEvent e) {
        float deg = e.values[0];
        // Entering needs 50 to 150 degrees, staying needs 35 to 165. At 40 degrees, an open state
        // stays open and a closed one stays closed.
        boolean half = sensorSaysHalf
                ? deg >= EXIT_MIN && deg <= EXIT_MAX
                : deg >= ENTER_MIN && deg <= ENTER_MAX;
        if (half == sensorSaysHalf) return;
        sensorSaysHalf = half;
        Log.i(TAG, "Hinge at " + Math.round(deg) + " degrees: "
                + (half ? "half open" : "not half open"));
        handler.removeCallbacks(apply);
        handler.postDelayed(apply, SETTLE_MS);
    }

    @Override public void onAccuracyChanged(Sensor s, int a) {}

    // -- Decisions ---------------------------------------------------------------

    private boolean postureHalfOpen() {
        // The file overrides both the window extensions and the sensor.
        if (forced >= 0) return forced == 1;
        return foldInfo != null ? (fold != null && fold.halfOpen) : sensorSaysHalf;
    }

    /** The fold as the activity draws it. */
    private Rect foldInRoot() {
        if (fold == null) return null;
        // The fold bounds are in window coordinates; shifting by the root's place in the window
        // gives root coordinates.
        Rect r = new Rect(fold.bounds);
        int[] loc = new int[2];
        root.getLocationInWindow(loc);
        r.offset(-loc[0], -loc[1]);
        return r;
    }

    private void apply() {
        int w = root.getWidth(), h = root.getHeight();
        if (w <= 0 || h <= 0) { leave(); return; }
        if (!postureHalfOpen()) {
            // Leaving half open clears the refusal, so the next half-open posture may try upright
            // again.
            uprightRefused = false;
            leave();
            setUpright(false);
            return;
        }

        Rect across = foldAcross(w, h);
        if (across != null) {
            handler.removeCallbacks(giveUpUpright);
            // The fold's top becomes the game's bottom, and its bottom becomes the top of the
            // controls.
            enter(new TabletopGeometry(w, h, across.top, across.bottom));
            return;
        }
        leave();
        if (couldStandUpright(w, h)) {
            setUpright(true);
        } else if (upright && h > w) {
            handler.removeCallbacks(giveUpUpright);
            handler.postDelayed(giveUpUpright, UPRIGHT_GIVE_UP_MS);
        }
    }

    /** A horizontal fold running the full width of the window, or {@code null}. */
    private Rect foldAcross(int w, int h) {
        if (foldInfo != null) {
            Rect r = foldInRoot();
            // A 1 px slack is allowed at the side edges. The fold must lie strictly inside
            // vertically, so that both halves have height.
            if (r != null && r.width() > r.height() && r.left <= 1 && r.right >= w - 1
                    && r.top > 0 && r.bottom < h) return r;
        } else if (legacyHingeAcross(w, h)) {
            // A zero-height split at mid height: h = 1000 puts the game's bottom and the controls'
            // top both at 500.
            return new Rect(0, h / 2, w, h / 2);
        }
        // When forced on, a mid split is used even where no reported fold runs across.
        if (forced == 1)
            return new Rect(0, h / 2, w, h / 2);
        return null;
    }

    /** Upright but still without a fold across the window: go back to landscape. */
    private void giveUpUprightNow() {
        // Nothing happens if upright was already withdrawn, tabletop is up, or the window is no
        // longer portrait.
        if (!upright || active || root.getHeight() <= root.getWidth()) return;
        Log.i(TAG, "Upright, but the fold does not run across the window; back to landscape");
        // This blocks couldStandUpright until the posture leaves half open.
        uprightRefused = true;
        setUpright(false);
    }
    private boolean uprightRefused;

    /**
     * A landscape window with the fold running top to bottom: turned upright,
     * the fold would run across it.
     */
    private boolean couldStandUpright(int w, int h) {
        if (foldInfo == null || uprightRefused || w <= h) return false;
        // A split screen is left as it is.
        if (activity.isInMultiWindowMode()) return false;

        Rect foldRect = foldInRoot();
        return foldRect != null && foldRect.height() > foldRect.width()
                && foldRect.top <= 1 && foldRect.bottom >= h - 1;
    }

    /**
     * Without the window extensions: a landscape window, the display rotated
     * sideways and close to square, is taken as the hinge lying across it.
     */
    private boolean legacyHingeAcross(int w, int drawnH) {
        int rot = activity.getWindowManager().getDefaultDisplay().getRotation();
        boolean sideways = rot == Surface.ROTATION_90 || rot == Surface.ROTATION_270;
        Rect m = activity.getWindowManager().getMaximumWindowMetrics().getBounds();
        // This is the long side over the short side of the largest window; the max(1, ...) avoids
        // a division by zero. A 2200x1800 window gives about 1.22 and passes; 2400x1080 gives
        // about 2.22 and fails.
        float aspect = (float) Math.max(m.width(), m.height()) / Math.max(1, Math.min(m.width(), m.height()));
        return sideways && w > drawnH && aspect <= BOOK_MAX_ASPECT;
    }

    private static final float BOOK_MAX_ASPECT = 1.4f;

    /** Whether the window is currently allowed to turn upright. */
    private boolean upright;

    private void setUpright(boolean on) {
        // Repeated calls do nothing, so the release timer is not restarted.
        if (upright == on) return;
        upright = on;
        handler.removeCallbacks(releaseUpright);
        if (on) {
            // Hold the game at its current size while the window turns.
            if (!active) pinGame(root.getWidth(), root.getHeight());
            Log.i(TAG, "Half open with the fold down the window: may turn upright");
            host.setUprightAllowed(true);
        } else {
            handler.removeCallbacks(giveUpUpright);
            // The host is told after 300 ms. releaseUprightNow checks upright again, so turning
            // upright back on in between keeps the permission.
            handler.postDelayed(releaseUpright, RELEASE_UPRIGHT_MS);
            // Tabletop is not up, so put the game layout back after a moment.
            if (!active && !restorePending) {
                // The flag keeps a second restore from being queued while one is pending.
                restorePending = true;
                handler.postDelayed(restoreGame, 600);
            }
        }
    }

    /** Pin the game to the top left at w by h. Idempotent. */
    private void pinGame(int w, int h) {
        if (w <= 0 || h <= 0) return;
        ViewGroup.LayoutParams cur = game.getLayoutParams();
        // The layout params are only replaced when they differ, so a repeated pin does not request
        // another layout.
        if (cur instanceof FrameLayout.LayoutParams
                && cur.width == w && cur.height == h
                && ((FrameLayout.LayoutParams) cur).gravity == (Gravity.TOP | Gravity.LEFT)) return;
        game.setLayoutParams(new FrameLayout.LayoutParams(w, h, Gravity.TOP | Gravity.LEFT));
    }

    /** A restore is scheduled. */
    private boolean restorePending;
    /** Retries while the window is still portrait. */
    private int restoreTries;

    private void restoreGameLayout() {
        restorePending = false;
        if (active) return;
        // Already filling the window: nothing to put back.
        ViewGroup.LayoutParams cur = game.getLayoutParams();
        if (!upright && cur != null
                && cur.width == ViewGroup.LayoutParams.MATCH_PARENT && cur.height == ViewGroup.LayoutParams.MATCH_PARENT) {
            restoreTries = 0;
            return;
        }

        // Wait, a limited number of times, for the window to stop being portrait.
        int w = root.getWidth(), h = root.getHeight();
        // There are at most 10 retries 300 ms apart, about 3 s; after that the restore goes ahead
        // even if the window is still portrait.
        if (h > w && restoreTries++ < 10) {
            restorePending = true;
            handler.postDelayed(restoreGame, 300);
            return;
        }
        restoreTries = 0;

        if (upright) {
            // While still upright, the game is only pinned again once the window is landscape.
            if (w > h) pinGame(w, h);
            return;
        }
        game.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void releaseUprightNow() {
        if (!upright) host.setUprightAllowed(false);
    }

    private void enter(TabletopGeometry g) {
        // A pending restore no longer applies.
        handler.removeCallbacks(restoreGame);
        restorePending = false;
        restoreTries = 0;

        // The host hears about it only on entry or when the geometry changes; the same geometry
        // again only pins the game.
        boolean same = g.same(geometry);
        geometry = g;
        pinGame(g.windowW, g.gameBottom);

        if (!active || !same) {
            active = true;
            Log.i(TAG, "Tabletop: " + g);
            host.onTabletopChanged(true);
        }
    }

    private void leave() {
        if (active) {
            active = false;
            Log.i(TAG, "Tabletop off");
            host.onTabletopChanged(false);
        }
        // Put the game back unless a restore is already scheduled.
        if (!restorePending) restoreGameLayout();
    }

    interface Host {
        void onTabletopChanged(boolean on);
        /** Whether the window may turn upright. */
        void setUprightAllowed(boolean allowed);
    }
}
