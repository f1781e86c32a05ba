package dev.valledex.shell;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Render scale, resolution upscaling, and the phone's heat control.
 *
 * <p>The heat control lowers the render scale in steps while the GPU is hot (or, without a
 * readable GPU sensor, while Android's thermal headroom runs low), and raises it again after a
 * cool spell.
 */
public final class HeatControl {

    private HeatControl() {
    }

    public static final int MIN_SCALE = 50;
    public static final String KEY_SCALE = "render_scale";
    public static final String KEY_FSR = "render_fsr";
    public static final String KEY_HEAT = "heat_control";

    /** The render scale to use, in percent, as the launcher's preferences store it. */
    public static int scalePercent(SharedPreferences prefs) {
        // Clamped to 50..100, so a stored 30 gives 50 and 120 gives 100.
        return Math.max(MIN_SCALE, Math.min(100, prefs.getInt(KEY_SCALE, DEFAULT_SCALE)));
    }

    public static final int DEFAULT_SCALE = 100;
    public static final boolean DEFAULT_FSR = false;
    public static final boolean DEFAULT_HEAT = true;

    private static final String TAG = "MouseHeat";

    /** GPU temperature thresholds, in degrees Celsius. */
    public static final float HOT = 95f;
    public static final float SEVERE = 100f;
    public static final float COOL = 85f;
    /** The same thresholds as thermal headroom, for devices without a GPU sensor. */
    private static final float HOT_HEADROOM = 0.9f;
    private static final float SEVERE_HEADROOM = 1.0f;
    private static final float COOL_HEADROOM = 0.75f;

    /** Reading interval, how long it must stay cool before stepping up, and the step size. */
    private static final long TICK_MS = 2000;
    private static final long UP_AFTER_MS = 15_000;
    private static final float STEP = 0.05f;

    /** Lowest render scale the heat control goes down to. */
    private static final float FLOOR = 0.5f;
    /** Minimum time between two steps down while hot but not severe. */
    private static final long DOWN_EVERY_MS = 4_000;

    private static volatile Thread thread;

    /** Publishes the render setting and (when enabled) starts the heat control. */
    public static void start(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("launcher",
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        float base = scalePercent(prefs) / 100f;
        boolean fsr = prefs.getBoolean(KEY_FSR, DEFAULT_FSR);
        boolean heat = prefs.getBoolean(KEY_HEAT, DEFAULT_HEAT);

        PadState.render(base, fsr);
        Log.i(TAG, String.format(Locale.ROOT, "render scale %.2f, FSR %s, heat control %s",
                base, fsr ? "on" : "off", heat ? "on" : "off"));

        // Only one thread runs; a second start only publishes the setting again. The base scale is
        // fixed for the thread's lifetime.
        if (!heat || thread != null) {
            return;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        Thread t = new Thread(() -> run(base, pm), TAG);
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        thread = t;
        t.start();
    }

    /** Stops the heat control thread. */
    public static void stop() {
        Thread t = thread;
        // Cleared before the interrupt, so the loop ends even when the interrupt lands outside
        // sleep.
        thread = null;
        if (t != null) {
            t.interrupt();
        }
    }

    private static void run(float base, PowerManager pm) {
        List<File> gpu = gpuSensors();
        // A sensor counts only if it gives a positive reading now.
        boolean haveSensor = !gpu.isEmpty() && gpuTemperature(gpu) > 0;
        /* Thermal headroom is only used when there is no GPU sensor to read. */
        boolean haveHeadroom = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && pm != null;
        if (!haveSensor && !haveHeadroom) {
            Log.w(TAG, "no GPU temperature and no thermal headroom on this device: heat control is off");
            return;
        }
        if (haveSensor) {
            Log.i(TAG, "following the GPU temperature (" + gpu.size() + " sensors)");
        } else {
            Log.i(TAG, "no GPU temperature to read: following Android's thermal headroom");
        }

        float hot = haveSensor ? HOT : HOT_HEADROOM;
        float severe = haveSensor ? SEVERE : SEVERE_HEADROOM;
        float cool = haveSensor ? COOL : COOL_HEADROOM;
        // Lowest heat factor, so base * factor never goes below 0.5. With base 0.8 it is 0.625
        // (scale 0.5); with base 0.5 it is 1, so the scale never drops.
        float minFactor = Math.min(1f, FLOOR / base);

        float factor = 1f;
        long lastChange = 0;
        long coolSince = -1;

        while (thread == Thread.currentThread()) {
            try {
                Thread.sleep(TICK_MS);
            } catch (InterruptedException e) {
                return;
            }
            float temp = haveSensor ? gpuTemperature(gpu) : headroom(pm);
            // Reads as isNaN || (temp <= 0 && haveSensor): a headroom of 0 is used, but a sensor
            // reading of 0 (no plausible value) skips the tick.
            if (Float.isNaN(temp) || temp <= 0 && haveSensor) {
                continue;
            }
            long now = System.currentTimeMillis();
            float next = factor;
            // Severe steps down on every tick by two steps. Hot but not severe steps down by one
            // step, and at most once every DOWN_EVERY_MS.
            if (temp >= severe || temp >= hot && now - lastChange >= DOWN_EVERY_MS) {
                next = Math.max(minFactor, factor - (temp >= severe ? 2 * STEP : STEP));
                coolSince = -1;
            } else if (temp <= cool) {
                if (coolSince < 0) {
                    coolSince = now;
                }
                // Stepping up needs both 15 s of cool readings and 15 s since the last change, so
                // steps up are at least 15 s apart.
                if (now - coolSince >= UP_AFTER_MS && now - lastChange >= UP_AFTER_MS) {
                    next = Math.min(1f, factor + STEP);
                }
            } else {
                // Between cool and hot the cool spell starts over.
                coolSince = -1;
            }
            /* Render scales just below full are skipped: going down jumps to 0.9, going up to 1.0. */
            float scale = base * next;
            // A scale between 0.945 and 0.995 is never used. With base 1.0, a step down from 1.0
            // gives 0.95 and is moved to 0.9; a step up from 0.9 gives 0.95 and is moved to 1.0.
            if (scale > 0.945f && scale < 0.995f) {
                next = next < factor ? 0.9f / base : 1f;
            }
            // lastChange moves only on a real change, so unchanged ticks never delay the next
            // step.
            if (Math.abs(next - factor) < 0.0001f) {
                continue;
            }
            factor = next;
            PadState.heat(factor);
            Log.i(TAG, String.format(Locale.ROOT, "%s -> render scale %.2f (heat factor %.2f)",
                    (haveSensor ? String.format(Locale.ROOT, "GPU %.0f C", temp)
                            : String.format(Locale.ROOT, "headroom %.2f", temp)),
                    base * factor, factor));
            lastChange = now;
        }
    }

    private static List<File> gpuSensors() {
        List<File> ret = new ArrayList<>();
        File dir = new File("/sys/class/thermal");
        File[] zones = dir.listFiles();
        // An unlistable directory gives no sensors.
        if (zones == null) {
            return ret;
        }
        for (File zone : zones) {
            if (!zone.getName().startsWith("thermal_zone")) {
                continue;
            }
            String type = read(new File(zone, "type"));
            // Any zone whose type starts with "gpu", in any case.
            if (type != null && type.trim().toLowerCase(Locale.ROOT).startsWith("gpu")) {
                ret.add(new File(zone, "temp"));
            }
        }
        return ret;
    }

    /** The hottest plausible reading in degrees Celsius; millidegrees are converted. */
    private static float gpuTemperature(List<File> sensors) {
        float max = 0;
        for (File sensor : sensors) {
            String raw = read(sensor);
            if (raw == null) {
                continue;
            }
            try {
                float value = Float.parseFloat(raw.trim());
                // Values over 1000 are taken as millidegrees: 45000 becomes 45.0.
                if (value > 1000) {
                    value /= 1000f;
                }
                // Readings of 200 or more are dropped. With no usable reading, 0 is returned.
                if (value > max && value < 200) {
                    max = value;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return max;
    }

    private static float headroom(PowerManager pm) {
        try {
            /* Forecast ten seconds ahead. */
            return pm.getThermalHeadroom(10);
        } catch (Throwable t) {
            // Any failure gives NaN, and that tick is skipped.
            return Float.NaN;
        }
    }

    private static String read(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            // At most 64 bytes are read. An empty file gives null.
            byte[] buf = new byte[64];
            int n = in.read(buf);
            return n > 0 ? new String(buf, 0, n, StandardCharsets.US_ASCII) : null;
        } catch (IOException | SecurityException e) {
            return null;
        }
    }
}
