package dev.valledex.shell;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * The controller state shared with the daemon.
 *
 * One native-order block, 128 bytes, at fixed offsets.
 */
public final class PadState {

    // Buttons are bit positions in the buttons word.
    public static final int DPAD_UP = 0;
    public static final int DPAD_DOWN = 1;
    public static final int DPAD_LEFT = 2;
    public static final int DPAD_RIGHT = 3;
    public static final int NORTH = 4;
    public static final int EAST = 5;
    public static final int SOUTH = 6;
    public static final int WEST = 7;
    public static final int LEFT_STICK = 8;
    public static final int RIGHT_STICK = 9;
    public static final int LEFT_SHOULDER = 10;
    public static final int RIGHT_SHOULDER = 11;
    public static final int START = 12;
    public static final int SELECT = 13;
    public static final int LEFT_TRIGGER = 14;
    public static final int RIGHT_TRIGGER = 15;

    private static final int BUTTONS = 0;        // u32, bit per button
    private static final int LEFT_STICK_OFF = 4; // f32 x, f32 y
    private static final int RIGHT_STICK_OFF = 12;
    // Accumulated look deltas, fixed point with 8 fractional bits.
    private static final int LOOK_X = 20;
    private static final int LOOK_Y = 24;
    private static final int SENSITIVITY = 28;   // f32, multiplier
    private static final int GAMEPLAY = 32;      // u32, bit 0 = in gameplay
    private static final int TAPPED = 36;        // u32, bit per button, flips on each fresh press
    private static final int VIEW_W = 40;
    private static final int VIEW_H = 44;
    private static final int FRAME = 48;         // u32, game frame counter
    private static final int RENDER_SCALE = 52;  // f32
    private static final int RENDER_FSR = 56;    // u32
    private static final int HEAT = 60;          // f32

    /**
     * One direct block of 128 bytes in native byte order, so the daemon reads the same layout;
     * only offsets 0 to 63 are used here.
     */
    private static final ByteBuffer buf =
            ByteBuffer.allocateDirect(128).order(ByteOrder.nativeOrder());

    private PadState() {}

    public static ByteBuffer buffer() {
        return buf;
    }

    /**
     * Press or release. Presses count, because two fingers on the same button
     * must not release it when one of them lifts.
     */
    private static final int[] held = new int[16];

    /**
     * Indices outside 0 to 15 are ignored. The count never drops below 0, so an extra release
     * cannot leave a button needing two presses. Two downs then one up leave the count at 1 and
     * the bit set.
     */
    static void button(int b, boolean down) {
        if (b < 0 || b >= held.length) return;
        boolean was = held[b] > 0;
        held[b] = Math.max(0, held[b] + (down ? 1 : -1));
        // Only the move from not held to held flips the bit. A press that is released before the
        // block is read still shows up as a changed bit.
        if (down && !was) buf.putInt(TAPPED, buf.getInt(TAPPED) ^ (1 << b));
        int v = buf.getInt(BUTTONS);
        buf.putInt(BUTTONS, held[b] > 0 ? v | (1 << b) : v & ~(1 << b));
    }

    private static double lookX, lookY;

    /** Stick 1 is the right stick, anything else the left. */
    static void stick(int which, float x, float y) {
        int off = which == 1 ? RIGHT_STICK_OFF : LEFT_STICK_OFF;
        buf.putFloat(off, x);
        buf.putFloat(off + 4, y);
    }

    // Adds to the running look totals, scaled by 256, and publishes them.
    static void look(float vx, float vy) {
        // The totals are kept as doubles so fractions add up across calls: vx = 0.5 adds 128.
        lookX += vx * 256.0;
        lookY += vy * 256.0;
        // The cast to long saturates, and the cast to int then keeps the low 32 bits, so the
        // published value wraps instead of sticking at the int limit.
        buf.putInt(LOOK_X, (int) (long) lookX);
        buf.putInt(LOOK_Y, (int) (long) lookY);
    }

    /** The game's frame counter as found in the block. */
    static int gameFrame() { return buf.getInt(FRAME); }

    /** The view size. */
    static void view(int w, int h) {
        buf.putInt(VIEW_W, w);
        buf.putInt(VIEW_H, h);
    }

    /** The base render scale, whether FSR is on, and the heat reset to 1. */
    static void render(float scale, boolean fsr) {
        buf.putFloat(RENDER_SCALE, scale);
        buf.putInt(RENDER_FSR, fsr ? 1 : 0);
        // Every render report resets the heat to 1 until heat is called again.
        buf.putFloat(HEAT, 1f);
    }

    static void heat(float factor) { buf.putFloat(HEAT, factor); }

    static void sensitivity(float mult) {
        buf.putFloat(SENSITIVITY, mult);
    }

    /**
     * Only bit 0 counts; this class never writes this word.
     */
    static boolean gameplay() {
        return (buf.getInt(GAMEPLAY) & 1) != 0;
    }

    /** Releases every button and centres both sticks. */
    static void releaseAll() {
        // The tapped bits and the look totals are left as they are.
        Arrays.fill(held, 0);
        buf.putInt(BUTTONS, 0);
        stick(0, 0, 0);
        stick(1, 0, 0);
    }
}
