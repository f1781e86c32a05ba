package dev.valledex.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

import static org.robolectric.Shadows.shadowOf;

/** One test per job of the game, through MouseActivity as the app starts it. */
public class MouseActivityTest extends ShellHost {

    @Test
    public void startsWithDataAndPhoneBuildStaged() throws Exception {
        stageData("guid-1");
        stagePhoneBuild("build-1", "metadata-1");
        MouseActivity game = start();

        // data.apk stands as the app's APK, aa beside it, and the phone's libil2cpp is linked.
        assertEquals(ext("data.apk").toPath(), Files.readSymbolicLink(files("pkg/base.apk").toPath()));
        assertEquals(ext("aa").toPath(), Files.readSymbolicLink(files("aa").toPath()));
        assertEquals(files("pkg/lib/arm64/libil2cpp.so").toPath(),
                Files.readSymbolicLink(files("nativelibs/libil2cpp.so").toPath()));
        assertEquals(files("nativelibs").getPath(), game.getApplicationInfo().nativeLibraryDir);
        // The il2cpp Metadata is copied, with the build and the guid marked.
        File metadata = ext("il2cpp/Metadata/global-metadata.dat");
        assertEquals("metadata-1", read(metadata));
        assertEquals("build-1", read(ext("il2cpp/.phone-build")));
        assertEquals("guid-1", read(ext("il2cpp/unity.ver")));
        // The player runs, its view shown.
        assertTrue(playerGot("player created"));
        assertTrue(playerGot("resume"));

        // Copied once per build and guid: the same build again leaves the copy alone...
        write(metadata, "left alone");
        start();
        assertEquals("left alone", read(metadata));
        // ...a new build or new game data copies afresh.
        write(files("pkg/.built"), "build-2");
        start();
        assertEquals("metadata-1", read(metadata));
        stageData("guid-2");
        write(metadata, "left alone");
        start();
        assertEquals("metadata-1", read(metadata));
        assertEquals("guid-2", read(ext("il2cpp/unity.ver")));

        // Without a phone build the markers go, so a later build copies again.
        files("pkg/.built").delete();
        start();
        assertFalse(ext("il2cpp/.phone-build").exists());
        assertFalse(ext("il2cpp/unity.ver").exists());
    }

    @Test
    public void soundChoiceReachesTheNativeFolder() throws Exception {
        File apkLibs = new File(System.getProperty("java.library.path"));
        File link = files("nativelibs/libAkUnitySoundEngine.so");
        // Built-in: our own sound engine answers to the Wwise engine's name.
        start();
        assertEquals(new File(apkLibs, "libmousesound.so").getAbsoluteFile().toPath(),
                Files.readSymbolicLink(link.toPath()));
        // Wwise chosen and imported: its library takes the name.
        File wwise = files("wwise/libAkUnitySoundEngine.so");
        wwise.getParentFile().mkdirs();
        Files.copy(new File(apkLibs, "libmousesound.so").toPath(), wwise.toPath());
        GameCode.setWantsWwise(app, true);
        start();
        assertEquals(wwise.toPath(), Files.readSymbolicLink(link.toPath()));
    }

    @Test
    public void touchPressesPadBitAndReboundKeyReachesThePlayer() throws Exception {
        write(ControlsLayout.userFile(app), "{\"keys\": {\"fire\": \"K49\"}}");
        PadState.buffer().putInt(32, 1);
        MouseActivity game = start();
        TouchControlsView view = controls(game);

        float[] jump = centre(view, control(view, "jump"));
        touch(game, view, MotionEvent.ACTION_DOWN, jump[0], jump[1]);
        assertTrue(pressed(PadState.SOUTH));
        touch(game, view, MotionEvent.ACTION_UP, jump[0], jump[1]);
        assertFalse(pressed(PadState.SOUTH));

        float[] fire = centre(view, control(view, "fire"));
        touch(game, view, MotionEvent.ACTION_DOWN, fire[0], fire[1]);
        assertTrue(playerGot("action=ACTION_DOWN, keyCode=" + KeyEvent.keyCodeToString(KeyEvent.KEYCODE_1)));
        assertFalse(pressed(PadState.RIGHT_TRIGGER));
        touch(game, view, MotionEvent.ACTION_UP, fire[0], fire[1]);
        assertTrue(playerGot("action=ACTION_UP, keyCode=" + KeyEvent.keyCodeToString(KeyEvent.KEYCODE_1)));
    }

    @Test
    public void editorMovesSavesCancelsAndBackEnds() throws Exception {
        MouseActivity game = start();
        TouchControlsView view = controls(game);
        View pen = find(game.getWindow().getDecorView(), TextView.class);
        assertEquals("\u270E", ((TextView) pen).getText().toString());

        // A long press on the pen starts editing and pauses the game.
        pen.performLongClick();
        idle();
        assertTrue(playerGot("pause"));
        ControlsLayout.Control jump = control(view, "jump");
        float[] at = centre(view, jump);
        float x0 = jump.x;
        touch(game, view, MotionEvent.ACTION_DOWN, at[0], at[1]);
        assertEquals(jump, view.getSelected());
        float left = at[0] - 0.1f * view.getWidth();
        touch(game, view, MotionEvent.ACTION_MOVE, left, at[1]);
        touch(game, view, MotionEvent.ACTION_UP, left, at[1]);
        assertEquals(x0 - 0.1f, jump.x, 0.001f);
        // No press reaches the game while editing.
        assertFalse(pressed(PadState.SOUTH));

        // Done writes user.json with the move.
        click(game, "Done");
        JSONObject saved = new JSONObject(read(ControlsLayout.userFile(app)));
        assertEquals(x0 - 0.1f, saved.getJSONObject("profiles").getJSONObject("normal")
                .getJSONObject("jump").getDouble("x"), 0.001);

        // Cancel reloads the saved layout, dropping the new move.
        pen.performLongClick();
        jump = control(view, "jump");
        at = centre(view, jump);
        touch(game, view, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(game, view, MotionEvent.ACTION_MOVE, at[0], at[1] - 36);
        touch(game, view, MotionEvent.ACTION_UP, at[0], at[1] - 36);
        click(game, "Cancel");
        assertEquals(x0 - 0.1f, control(view, "jump").x, 0.001f);
        assertEquals(jump.defY, control(view, "jump").y, 0.001f);

        // Back ends editing (saving) and does not reach the game.
        pen.performLongClick();
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, pen.getVisibility());
        assertFalse(playerGot("KEYCODE_BACK"));
    }

    private static void click(MouseActivity game, String text) {
        for (TextView t : all(game.getWindow().getDecorView())) {
            if (text.contentEquals(t.getText())) {
                t.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    private static java.util.List<TextView> all(View v) {
        java.util.List<TextView> out = new java.util.ArrayList<>();
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(all(g.getChildAt(i)));
        }
        return out;
    }

    @Test
    public void themeLayoutWithAnIcon() throws Exception {
        File theme = ControlsLayout.themeDir(app);
        theme.mkdirs();
        Bitmap red = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(theme, "fire.png"))) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        write(new File(theme, "layout.json"), "{\"name\": {\"locales\": {\"default\": \"Red\"}},"
                + "\"controls\": [{\"id\": \"shoot\", \"position\": {\"x\": 0.5, \"y\": 0.5},"
                + "\"mapping\": {\"class\": \"gamepad\", \"button\": \"a\"},"
                + "\"appearance\": {\"alpha\": 1, \"icon\": {\"iconName\": \"fire.png\"}}}]}");
        write(ControlsLayout.userFile(app), "{\"opacity\": 1}");
        MouseActivity game = start();
        TouchControlsView view = controls(game);
        assertEquals("Red", view.getLayout().name);
        ControlsLayout.Control shoot = control(view, "shoot");
        assertNotNull(shoot.icon);

        // The icon is drawn over the control, filling its place.
        RectF[] drawn = new RectF[1];
        view.draw(new Canvas() {
            @Override public void drawBitmap(Bitmap b, Rect src, RectF dst, Paint paint) {
                if (b == shoot.icon.bitmap) drawn[0] = dst;
            }
        });
        float[] at = centre(view, shoot);
        assertEquals(at[0], drawn[0].centerX(), 0.5f);
        assertEquals(at[1], drawn[0].centerY(), 0.5f);
        assertEquals(ControlsLayout.BUTTON_DP * app.getResources().getDisplayMetrics().density,
                drawn[0].height(), 0.5f);
    }

    @Test
    public void offMarkerTurnsTheControlsOff() throws Exception {
        write(new File(ControlsLayout.dir(app), "off"), "");
        MouseActivity game = start();
        assertNull(controls(game));
        assertTrue(playerGot("player created"));
    }

    @Test
    public void tabletopForceLaysTheControlsBelowTheFold() throws Exception {
        write(ext("tabletop_force"), "1");
        MouseActivity game = start();
        TouchControlsView view = controls(game);
        ControlsLayout layout = view.getLayout();
        assertTrue(layout.tabletop());
        // The game above the fold, the controls below it.
        View content = game.findViewById(android.R.id.content);
        assertEquals(content.getHeight() / 2, game.mUnityPlayer.getFrameLayout().getLayoutParams().height);
        for (ControlsLayout.Control c : layout.controls) assertTrue(c.id, c.y >= 0.5f);
    }

    @Test
    public void rumbleTargetForwardsToThePhone() throws Exception {
        MouseActivity game = start();
        // Asked for from Java, the vibrator is the phone's own.
        assertFalse(game.getSystemService(Context.VIBRATOR_SERVICE) instanceof ControllerRumble.Target);
        // Asked for from native code (on Java 17 a reflective call enters through a native frame), the
        // rumble target answers and passes vibration on to the phone, with no pad connected.
        Vibrator target = (Vibrator) MouseActivity.class.getMethod("getSystemService", String.class)
                .invoke(game, Context.VIBRATOR_SERVICE);
        assertTrue(target instanceof ControllerRumble.Target);
        Vibrator phone = game.getSystemService(Vibrator.class);
        target.vibrate(0, "dev.valledex", VibrationEffect.createOneShot(200, VibrationEffect.MAX_AMPLITUDE), "game",
                new VibrationAttributes.Builder().build());
        assertTrue(shadowOf(phone).isVibrating());
        target.cancel();
        assertTrue(shadowOf(phone).isCancelled());
    }

    @Test
    public void heatControlStepsTheRenderScale() throws Exception {
        HeatControl.stop();
        Heat.headroom = 0.95f;
        start();
        // Hot: one step down, but 0.95 is skipped for 0.9.
        waitFor(() -> PadState.buffer().getFloat(60) == 0.9f);
        // Severe: two steps at once.
        Heat.headroom = 1.0f;
        waitFor(() -> Math.abs(PadState.buffer().getFloat(60) - 0.8f) < 0.001f);
        HeatControl.stop();
        Heat.headroom = Float.NaN;
    }

    @Test
    public void frameGenerationWritesItsStatusLine() throws Exception {
        write(FrameGen.dll(app), "MZ");
        prefs().edit().putInt(FrameGen.KEY_MULTIPLIER, 6).putInt(FrameGen.KEY_FLOW, 60)
                .putBoolean(FrameGen.KEY_PERFORMANCE, false).commit();
        start();
        // The factor is capped at 4; the flow goes in as a fraction.
        assertEquals("x4, flow 60%, quality, FP16\n", read(FrameGen.statusFile(app)));
        // Off: the old status goes, and only pacing starts.
        prefs().edit().putInt(FrameGen.KEY_MULTIPLIER, 1).commit();
        start();
        assertFalse(FrameGen.statusFile(app).exists());
    }

    @Test
    public void threadDumpOnRequest() throws Exception {
        start();
        File stacks = ext("stacks.txt");
        File request = write(ext("diag_stacks"), stacks.getPath() + "\n");
        waitFor(stacks::isFile);
        assertTrue(read(stacks).startsWith("thread dump of process"));
        assertFalse(request.exists());
    }
}
