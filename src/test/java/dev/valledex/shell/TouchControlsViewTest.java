/*
 * Drives the on-screen controls through a running MouseActivity and checks what they produce: the
 * axes, look counter and button bits in PadState's buffer, key and motion events logged by the
 * player, and the fields of the layout's controls. Each test first calls play, which sets the
 * in-game flag at buffer offset 32 and can write user.json before starting the game, and
 * afterwards sends one- or two-finger touches in view coordinates. Edit mode is entered by
 * long-pressing the first TextView in the window, the pen.
 */
package dev.valledex.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

/** The rules the on-screen controls rest on, through the game as it runs. */
public class TouchControlsViewTest extends ShellHost {

    private MouseActivity game;
    private TouchControlsView view;

    /**
     * Must run before finger or fingers, which use the game and view it sets; a null userJson
     * writes no file.
     */
    private void play(boolean inGame, String userJson) throws Exception {
        if (userJson != null) write(ControlsLayout.userFile(app), userJson);
        PadState.buffer().putInt(32, inGame ? 1 : 0);
        game = start();
        view = controls(game);
    }

    private void finger(int action, float x, float y) {
        touch(game, view, action, x, y);
    }

    /** Two fingers at once; action as MotionEvent has it, for the second finger when it moves. */
    private void fingers(int action, float x0, float y0, float x1, float y1) {
        // As in touch, the view's window offset is added to each pointer so the activity receives
        // window coordinates.
        int[] loc = new int[2];
        view.getLocationInWindow(loc);
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[][] at = {{x0, y0}, {x1, y1}};
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids 0 and 1 match their indexes, so index 1 in SECOND names the finger with
            // id 1.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = at[i][0] + loc[0];
            coords[i].y = at[i][1] + loc[1];
        }
        long now = SystemClock.uptimeMillis();
        // Two pointers, meta and button state 0, precision 1, device 0 and no edge flags, from the
        // touchscreen source.
        MotionEvent e = MotionEvent.obtain(now, now, action, 2, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        game.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Pointer index 1 moved into the action's index bits; ORed with ACTION_POINTER_DOWN it means
     * the second finger went down.
     */
    private static final int SECOND = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

    @Test
    public void dynamicJoystickAppearsUnderTheThumbAndFollowsIt() throws Exception {
        play(true, null);
        ControlsLayout.Control move = control(view, "move");
        // r is the stick's radius in pixels: half of JOYSTICK_DP times the control's scale,
        // converted by density.
        float r = ControlsLayout.JOYSTICK_DP * move.scale / 2 * game.getResources().getDisplayMetrics().density;
        // Away from its place but within its range: the stick starts at the thumb, centred.
        float x = 0.25f * view.getWidth(), y = 0.55f * view.getHeight();
        finger(MotionEvent.ACTION_DOWN, x, y);
        // Offset 4 is the stick's x axis and offset 8 its y axis; a move of r/2 to the right reads
        // 0.5.
        assertEquals(0f, PadState.buffer().getFloat(4), 0.001f);
        finger(MotionEvent.ACTION_MOVE, x + r / 2, y);
        assertEquals(0.5f, PadState.buffer().getFloat(4), 0.01f);
        // Past the rim the base is dragged along, so coming back half way centres the stick.
        finger(MotionEvent.ACTION_MOVE, x + 2 * r, y);
        assertEquals(1f, PadState.buffer().getFloat(4), 0.01f);
        finger(MotionEvent.ACTION_MOVE, x + r, y - r / 2);
        assertEquals(0f, PadState.buffer().getFloat(4), 0.01f);
        assertEquals(-0.5f, PadState.buffer().getFloat(8), 0.01f);
        finger(MotionEvent.ACTION_UP, x + r, y);
        assertEquals(0f, PadState.buffer().getFloat(8), 0.001f);
    }

    @Test
    public void menuShowsOnlyItsControlsAndTheArrowsPressTheDpad() throws Exception {
        play(false, null);
        float[] arrows = centre(view, control(view, "menu-arrows"));
        // 40 px right of the arrows' centre presses right; moving the same finger 40 px above it
        // switches to up and lets right go.
        finger(MotionEvent.ACTION_DOWN, arrows[0] + 40, arrows[1]);
        assertTrue(pressed(PadState.DPAD_RIGHT));
        finger(MotionEvent.ACTION_MOVE, arrows[0], arrows[1] - 40);
        assertTrue(pressed(PadState.DPAD_UP));
        assertFalse(pressed(PadState.DPAD_RIGHT));
        finger(MotionEvent.ACTION_UP, arrows[0], arrows[1] - 40);
        assertFalse(pressed(PadState.DPAD_UP));
        // Fire is the game's, not the menu's: the touch goes to the game instead.
        float[] fire = centre(view, control(view, "fire"));
        finger(MotionEvent.ACTION_DOWN, fire[0], fire[1]);
        assertFalse(pressed(PadState.RIGHT_TRIGGER));
        // The touch is not taken by the hidden fire control and reaches the player as a
        // MotionEvent.
        assertTrue(playerGot("MotionEvent { action=ACTION_DOWN"));
    }

    @Test
    public void dragOnNoControlTurnsTheViewAtTheSavedSpeed() throws Exception {
        play(true, "{\"look\": 0.5}");
        // The saved look speed shows up in the buffer as a float at offset 28.
        assertEquals(0.5f, PadState.buffer().getFloat(28), 0.001f);
        int before = PadState.buffer().getInt(20);
        float x = 0.45f * view.getWidth(), y = 0.5f * view.getHeight();
        finger(MotionEvent.ACTION_DOWN, x, y);
        finger(MotionEvent.ACTION_MOVE, x + 10, y);
        float density = game.getResources().getDisplayMetrics().density;
        // The int at offset 20 grows by the drag in dp times 256: 10 px at density 2 is 5 dp,
        // adding 1280.
        assertEquals(before + Math.round(10 / density * 256), PadState.buffer().getInt(20));
        assertFalse(playerGot("MotionEvent"));
    }

    @Test
    public void controllerInputReleasesEverythingAndHidesTheControls() throws Exception {
        play(true, "{\"keys\": {\"fire\": \"K49\"}}");
        float[] jump = centre(view, control(view, "jump"));
        float[] fire = centre(view, control(view, "fire"));
        finger(MotionEvent.ACTION_DOWN, jump[0], jump[1]);
        // The first finger keeps jump held while the second lands on fire, which user.json rebinds
        // to key K49, seen as KEYCODE_1.
        fingers(MotionEvent.ACTION_POINTER_DOWN | SECOND, jump[0], jump[1], fire[0], fire[1]);
        assertTrue(pressed(PadState.SOUTH));
        String one = "keyCode=" + KeyEvent.keyCodeToString(KeyEvent.KEYCODE_1);
        assertTrue(playerGot("action=ACTION_DOWN, " + one));

        // The key event's source is SOURCE_GAMEPAD, which is what marks it as controller input.
        game.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A,
                0, 0, -1, 0, 0, InputDevice.SOURCE_GAMEPAD));
        // Controller input lets go of every held control: the jump bit clears and fire's key goes
        // up.
        assertFalse(pressed(PadState.SOUTH));
        assertTrue(playerGot("action=ACTION_UP, " + one));
        assertEquals(View.GONE, view.getVisibility());
        // A new touch brings them back.
        finger(MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void pinchResizesTheSelectedControlWithinLimits() throws Exception {
        play(true, null);
        // Long-pressing the pen starts edit mode, where touches move or resize controls instead of
        // pressing them.
        find(game.getWindow().getDecorView(), TextView.class).performLongClick();
        ControlsLayout.Control jump = control(view, "jump");
        float[] at = centre(view, jump);
        finger(MotionEvent.ACTION_DOWN, at[0], at[1]);
        fingers(MotionEvent.ACTION_POINTER_DOWN | SECOND, at[0], at[1], at[0] - 20, at[1]);
        fingers(MotionEvent.ACTION_MOVE, at[0], at[1], at[0] - 30, at[1]);
        // The two fingers start 20 px apart and spread to 30, a factor of 1.5 on jump's starting
        // scale of 1.25.
        assertEquals(1.25f * 1.5f, jump.scale, 0.01f);
        fingers(MotionEvent.ACTION_MOVE, at[0], at[1], at[0] - 400, at[1]);
        // A spread of 400 px, twenty times the start, would give 25 and is held to the maximum of
        // 4.
        assertEquals(4f, jump.scale, 0.001f);
        fingers(MotionEvent.ACTION_MOVE, at[0], at[1], at[0] - 1, at[1]);
        // A spread of 1 px would give 0.0625 and is raised to the minimum of 0.3.
        assertEquals(0.3f, jump.scale, 0.001f);
        // The control did not move, and nothing reached the game.
        assertEquals(jump.defX, jump.x, 0.001f);
        assertFalse(pressed(PadState.SOUTH));
    }

    @Test
    public void editingKeepsControlsBelowTheFold() throws Exception {
        // tabletop_force places the controls in the lower half of the screen.
        write(ext("tabletop_force"), "1");
        play(true, null);
        find(game.getWindow().getDecorView(), TextView.class).performLongClick();
        ControlsLayout.Control jump = control(view, "jump");
        float[] at = centre(view, jump);
        finger(MotionEvent.ACTION_DOWN, at[0], at[1]);
        finger(MotionEvent.ACTION_MOVE, at[0], 0);
        // Dragging jump to the top edge stops it at the fold, y 0.5.
        assertEquals(0.5f, jump.y, 0.01f);
    }
}
