/*
 * Opens the launcher under Robolectric with native graphics, prints every visible non-empty text
 * in its window, then draws the full card list into a PNG. The text walk runs over the decor view
 * before the screenshot, so the printed lines follow the view tree's order. The screenshot is
 * written to the path in the "screenshot" system property, or to target/launcher.png when that
 * property is unset.
 */
package dev.valledex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dev.valledex.launcher.LauncherActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The README's start command: opens the launcher under Robolectric, prints its texts, saves a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void launcher() throws Exception {
        // Android always names the app's native library folder; Robolectric leaves it unset.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                new java.io.File("target/native").getAbsolutePath();
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        print(activity.getWindow().getDecorView());
        // The whole screen of cards, as far as it scrolls.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The content view's first child is the scroller, and its first child holds every card, so
        // this view's size is the whole scrolled length rather than just the visible screen.
        View cards = scroll.getChildAt(0);
        // Bitmap.createBitmap throws if the width or height is zero, so this needs the cards
        // already laid out by setup().
        Bitmap shot = Bitmap.createBitmap(cards.getWidth(), cards.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        // The background is filled first so that anything the cards leave transparent comes out
        // opaque in the PNG.
        canvas.drawColor(0xFF121212);
        cards.draw(canvas);
        String path = System.getProperty("screenshot", "target/launcher.png");
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
    }

    private static void print(View view) {
        // A hidden or gone view ends the walk for its whole subtree, so texts inside a hidden
        // group are not printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
