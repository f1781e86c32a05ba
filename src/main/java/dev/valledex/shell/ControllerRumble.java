/*
 * Forwards vibration to a game controller when one with a vibrator is attached, and to the phone
 * otherwise. Registering an instance with start() lets device add, remove and change events clear
 * the cached pad choice, and stop() unregisters it. The cache itself is static and shared by all
 * callers. padVibrator() rescans the devices whenever that cache has been cleared. Target is the
 * Vibrator handed out by target(); every vibrate call asks padVibrator() which device to use, so a
 * controller plugged in mid-game takes over at the next vibration.
 */
package dev.valledex.shell;

import android.content.Context;
import android.hardware.input.InputManager;
import android.media.AudioAttributes;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.InputDevice;

import java.util.concurrent.atomic.AtomicInteger;

final class ControllerRumble implements InputManager.InputDeviceListener {

    /**
     * Null when the system offers no input service; start() and stop() then do nothing.
     */
    private final InputManager input;

    ControllerRumble(Context context) {
        input = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
    }

    void start() {
        if (input != null) input.registerInputDeviceListener(this, null);
    }

    void stop() {
        if (input != null) input.unregisterInputDeviceListener(this);
    }

    @Override public void onInputDeviceAdded(int deviceId) {
        // The counter rises before the flag clears, so a scan already under way sees the change
        // and does not mark its result known.
        deviceEvents.incrementAndGet();
        padKnown = false;
    }

    @Override public void onInputDeviceRemoved(int deviceId) {
        deviceEvents.incrementAndGet();
        padKnown = false;
    }

    @Override public void onInputDeviceChanged(int deviceId) {
        deviceEvents.incrementAndGet();
        padKnown = false;
    }

    /**
     * Virtual devices never count; a device counts when all bits of the gamepad source or all bits
     * of the joystick source are set.
     */
    private static boolean isPad(InputDevice device) {
        if (device == null || device.isVirtual()) return false;
        int sources = device.getSources();
        return (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    /**
     * Cached result of the last scan, which may be null; it is only trusted while padKnown is
     * true.
     */
    private static volatile Vibrator pad;
    private static volatile boolean padKnown;
    /** Counts device events, so a scan that one of them overtook does not mark its result known. */
    private static final AtomicInteger deviceEvents = new AtomicInteger();

    /**
     * Returns the cached pad vibrator or rescans; null means no pad has a vibrator object, and
     * callers then use the phone.
     */
    static Vibrator padVibrator() {
        if (padKnown) return pad;
        // Taken before the scan: if any device event lands during it, the count differs at the end
        // and the next call scans again.
        int events = deviceEvents.get();
        Vibrator found = null;
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (!isPad(device)) continue;
            Vibrator vibrator = device.getVibrator();
            if (vibrator == null) continue;
            // Prefer a pad that reports a vibrator; otherwise keep the first
            // pad vibrator found.
            if (vibrator.hasVibrator()) { found = vibrator; break; }
            if (found == null) found = vibrator;
        }
        pad = found;
        // The result is still returned and stored, but it is only marked known when no event
        // overtook the scan.
        padKnown = events == deviceEvents.get();
        return found;
    }

    /**
     * Returns null instead of a Target if building one throws; the log says the current device is
     * used.
     */
    static Vibrator target(Vibrator fallback) {
        try {
            return new Target(fallback);
        } catch (Throwable t) {
            Log.w(TAG, "rumble: no forwarding vibrator (" + t + "); "
                    + "using the current device");
            return null;
        }
    }

    /**
     * Keeps the phone's vibrator as the fallback and remembers which vibrator it used last, so
     * cancel reaches the right device.
     */
    static final class Target extends Vibrator {
        private final Vibrator phone;
        private volatile Vibrator last;

        Target(Vibrator phone) {
            this.phone = phone;
        }

        /**
         * Picks the pad if padVibrator() finds one, else the phone. When the choice differs from
         * the one used last, the old device is cancelled first so its rumble does not keep running
         * after the switch.
         */
        private Vibrator now() {
            Vibrator pad = padVibrator();
            Vibrator chosen = pad != null ? pad : phone;
            Vibrator last = this.last;
            if (last != null && last != chosen) {
                try { last.cancel(); } catch (RuntimeException ignored) {}
                Log.i(TAG, "rumble: now on " + (chosen == phone
                        ? "the phone" : "the controller"));
            }
            this.last = chosen;
            return chosen;
        }

        // Always report a vibrator with amplitude control.
        @Override public boolean hasVibrator() { return true; }
        @Override public boolean hasAmplitudeControl() { return true; }

        /**
         * Cancels only the vibrator used last; before any vibrate call nothing is stopped.
         */
        @Override public void cancel() {
            Vibrator last = this.last;
            if (last != null) {
                try { last.cancel(); } catch (RuntimeException ignored) {}
            }
        }

        /** Hidden abstract member of Vibrator: cancels only the vibrator chosen last. */
        public void cancel(int usageFilter) {
            Vibrator last = this.last;
            if (last != null) {
                try { last.cancel(usageFilter); } catch (RuntimeException ignored) {}
            }
        }

        /** Hidden abstract member of Vibrator, the one the others end in on the phone. */
        public void vibrate(int uid, String opPkg, VibrationEffect effect, String reason,
                            VibrationAttributes attributes) {
            // Null only when no pad is found and the phone vibrator given to target() was null;
            // the call is then dropped, as in every overload below.
            Vibrator target = now();
            if (target != null) target.vibrate(uid, opPkg, effect, reason, attributes);
        }

        @Override public void vibrate(VibrationEffect effect) {
            Vibrator target = now();
            if (target != null) target.vibrate(effect);
        }

        @Override public void vibrate(VibrationEffect effect, AudioAttributes attributes) {
            Vibrator target = now();
            if (target != null) target.vibrate(effect, attributes);
        }

        @Override public void vibrate(long milliseconds) {
            Vibrator target = now();
            if (target != null) target.vibrate(milliseconds);
        }

        @Override public void vibrate(long milliseconds, AudioAttributes attributes) {
            Vibrator target = now();
            if (target != null) target.vibrate(milliseconds, attributes);
        }

        @Override public void vibrate(long[] pattern, int repeat) {
            Vibrator target = now();
            if (target != null) target.vibrate(pattern, repeat);
        }

        @Override public void vibrate(long[] pattern, int repeat, AudioAttributes attributes) {
            Vibrator target = now();
            if (target != null) target.vibrate(pattern, repeat, attributes);
        }
    }

    private static final String TAG = "ValleDex";
}
