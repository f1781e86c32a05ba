/*
 * Builds the on-screen gamepad controls from an imported theme's layout.json, or from a built-in
 * set when that file is absent or unreadable, and then lays the user's saved edits from user.json
 * on top. load() runs a fixed sequence: parse the theme or build the defaults, append the menu
 * arrows and any user-added buttons, squeeze everything into the tabletop area, snapshot the
 * defaults, and finally apply the edits. save() writes only the differences from that snapshot.
 * Each control's code resolves either to a PadState bit or to an Android key code. Static helpers
 * translate theme mappings, virtual keys and colours into those forms.
 */
package dev.valledex.shell;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.KeyEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The on-screen gamepad controls: the built-in layout or an imported theme's
 * layout.json, with the user's edits from controls/user.json laid on top.
 * user.json keeps positions, scales and visibility per profile, plus the
 * rebound keys, the controls you added, the opacity and the look speed.
 */
final class ControlsLayout {

    static final String PROFILE_NORMAL = "normal";
    static final String PROFILE_TABLETOP = "tabletop";

    /**
     * The look speed that a new layout and reset() start from; applyEdits clamps any saved value
     * into 0.02 to 2.
     */
    static final float DEFAULT_LOOK = 0.22f;

    /**
     * Sizes in dp before a control's scale is applied: a joystick at scale 1.2 spans 120 × 1.2 =
     * 144 dp.
     */
    static final float BUTTON_DP = 48f;    // a button at scale 1
    static final float JOYSTICK_DP = 120f; // a joystick at scale 1
    static final float DPAD_DP = 128f;     // the menu arrows at scale 1

    static final String TAG = "MouseControls";

    /** A control from a theme layout, plus how you have moved it. */
    static final class Control {
        String id;
        String type;
        String shape;          // circle (default), rect
        String label;
        Icon icon, activeIcon, innerIcon, outerIcon, activeInnerIcon, activeOuterIcon;

        float x, y;            // centre, fraction of the play area
        float scale = 1.0f;
        boolean hidden;

        /**
         * Parsed from the theme's aspectRatio and clamped to 0.25..6; the built-in pause button
         * uses 2.2 for a wide rectangle.
         */
        float aspect = 1f;     // width / height
        boolean dynamic;       // appears where you touch
        boolean followFinger;
        float dynamicW, dynamicH; // how far a dynamic joystick may move, play-area fraction

        /**
         * ARGB colour ints; a theme overrides each one through color(), and a missing or null key
         * keeps these values.
         */
        int fill = 0x55000000, stroke = 0x80FFFFFF;
        int pressedFill = 0x15FFFFFF, pressedStroke = 0xC0FFFFFF;
        int stickFill = 0x66FFFFFF, stickPressedFill = 0x15FFFFFF;
        float strokeWidth = 1.5f, alpha = 1f, activeAlpha = 1f;

        String code;           // what the button presses
        /**
         * Worked values: setCode("Up") gives a pad bit and key 0, while setCode("K32") gives pad
         * -1 and the Android key mapped from virtual key 32.
         */
        int pad = -1, key;     // ... resolved to a pad bit, or an Android key code
        int stick = -1;        // the stick this controls, -1 for none
        /**
         * Filled only by parse for a joystick whose mapping is neither WASD, a right or mouse
         * stick, nor empty; otherwise it stays empty and stick is used instead.
         */
        int[] keys = new int[0]; // up down left right, for a joystick mapped to other keys

        String defCode;        // from the theme, so reset undoes a rebinding
        /**
         * Snapshotted in load after the tabletop squeeze and before the user's edits, so they hold
         * the theme's placement in this profile's coordinates.
         */
        float defX, defY, defScale;
        boolean defHidden;

        boolean added;         // one you created: its control is removed on reset

        boolean isJoystick() { return "joystick".equals(type); }
        boolean isDpad() { return "dpad".equals(type); }
        /**
         * Joysticks and d-pads never count as rebound, since they carry no code. A button counts
         * once its code differs from the theme's, and only such buttons are written under "keys".
         */
        boolean rebound() { return !isJoystick() && !isDpad() && code != null && !code.equals(defCode); }

        /**
         * Sets the code first, then resolves it: a gamepad name gives a pad bit, and only when
         * there is no pad bit does a "K"-prefixed code become a key. For example, "K49" parses to
         * 49, which is '1', which becomes KEYCODE_1. An unparsable number parses to 0 and so to
         * key 0.
         */
        void setCode(String code) {
            this.code = code;
            pad = padBit(code);
            key = pad < 0 && code != null && code.startsWith("K")
                ? fromVirtualKey(parseInt(code.substring(1))) : 0;
        }

        /** One of the menu's own controls, like the menu arrows. */
        boolean menuOnly;

        /**
         * Controls that stay visible in menus: the menu's own arrows plus whatever is bound to A,
         * B or Start, because those carry the OK, Back and Menu captions.
         */
        boolean showsInMenu() {
            return menuOnly || "A".equals(code) || "B".equals(code) || "Start".equals(code);
        }

        /**
         * Outside the game, an action's menu caption wins, so A reads "OK". Otherwise the theme
         * label is used unless the control was added, was rebound, or has no label; in those cases
         * the current code's action name is shown, so a rebinding is reflected in the caption.
         */
        String caption(boolean inGame) {
            Action action = action(code);
            if (!inGame && action != null && action.menuName != null) return action.menuName;
            return added || rebound() || label == null ? actionName(code) : label;
        }
    }

    /**
     * One image layer of a control. It is only kept when its bitmap decoded, so a non-null Icon
     * always has a bitmap.
     */
    static final class Icon {
        Bitmap bitmap;
        String path;           // relative to the theme directory
        float scale = 1f, alpha = 1f;
        boolean crop = true;   // "fit" scales to show the whole icon instead
    }

    /**
     * In build order: theme or built-in controls, then the menu arrows, then the re-created added
     * buttons; addButton appends at the end and reset removes the added ones.
     */
    final List<Control> controls = new ArrayList<>();
    boolean themed;
    float opacity = 0.7f;          // the whole overlay's opacity
    /**
     * Look speed, changed by the user and saved to user.json; applyEdits clamps it to 0.02..2.
     */
    float look = DEFAULT_LOOK;
    String name = "Built-in";
    final String profile;          // PROFILE_NORMAL or PROFILE_TABLETOP
    private float areaTop;         // tabletop: the fraction of the screen above the controls area

    boolean tabletop() { return PROFILE_TABLETOP.equals(profile); }

    /**
     * Instances come only from load, so a layout always passes through the full build-and-edit
     * sequence.
     */
    private ControlsLayout(String profile) { this.profile = profile; }

    /**
     * Falls back to internal storage when getExternalFilesDir returns null, as it does when shared
     * storage is unavailable.
     */
    static File dir(Context context) {
        File base = context.getExternalFilesDir(null);
        return new File(base != null ? base : context.getFilesDir(), "controls");
    }

    static File themeDir(Context context) { return new File(dir(context), "theme"); }
    static File userFile(Context context) { return new File(dir(context), "user.json"); }

    /**
     * The normal profile with no reserved top area, so the squeeze step is skipped.
     */
    static ControlsLayout load(Context context) { return load(context, PROFILE_NORMAL, 0f); }

    /**
     * Build the layout, then lay the user's edits on top: the theme describes
     * the default layout, and your edits live beside it rather than inside it.
     */
    static ControlsLayout load(Context context, String profile, float areaTop) {
        ControlsLayout layout = new ControlsLayout(profile);
        // Clamped so at least a tenth of the screen is left for the controls; a caller's 0.95
        // becomes 0.9.
        layout.areaTop = clamp(areaTop, 0f, 0.9f);
        File themeDir = themeDir(context);
        File layoutFile = new File(themeDir, "layout.json");
        if (layoutFile.isFile()) {
            try {
                layout.parse(new JSONObject(readText(layoutFile)), themeDir, context);
                layout.themed = true;
            } catch (Exception e) {
                Log.e(TAG, "Imported layout is unreadable; using the built-in one", e);
                layout.controls.clear();
            }
        }
        if (!layout.themed) layout.builtIn();
        // The menu arrows are appended whether or not a theme was loaded, because themes only
        // describe buttons and joysticks.
        layout.addMenuArrows();
        // Added buttons are re-created before the squeeze, so their 0.5 centre lands in the same
        // spot addButton would choose. With areaTop 0.4, that is 0.4 + 0.5 × 0.6 = 0.7.
        layout.addExtras(context);
        if (layout.tabletop()) {
            // Squeeze the controls into the area below areaTop.
            final float span = 1f - layout.areaTop;
            // Worked example: with areaTop 0.4 the span is 0.6, so a control at y 0.5 moves to 0.4
            // + 0.3 = 0.7, and y 0 moves to 0.4.
            for (Control control : layout.controls) control.y = layout.areaTop + control.y * span;
        }
        // Remember the defaults before the user's edits are applied, so save and
        // reset can compare against them.
        for (Control control : layout.controls) {
            control.defX = control.x;
            control.defY = control.y;
            control.defScale = control.scale;
            control.defHidden = control.hidden;
        }
        // Edits come last, so the saved x and y, which are already squeezed coordinates, replace
        // the squeezed defaults instead of being squeezed again.
        layout.applyEdits(context);
        return layout;
    }

    /** Every control back where the theme put it; a control of yours is removed. */
    void reset() {
        // Changes only the in-memory layout; the user's file keeps its edits until save is called.
        List<Control> drop = new ArrayList<>();
        for (Control control : controls) if (control.added) drop.add(control);
        controls.removeAll(drop);
        for (Control control : controls) {
            // Joysticks and d-pads are skipped because their defCode is never set.
            if (!control.isJoystick() && !control.isDpad()) control.setCode(control.defCode);
            control.x = control.defX;
            control.y = control.defY;
            control.scale = control.defScale;
            control.hidden = control.defHidden;
        }
        opacity = 0.7f;
        look = DEFAULT_LOOK;
    }

    /** Writes the edits to user.json; the theme itself is never rewritten. */
    void save(Context context) {
        try {
            File file = userFile(context);
            // The existing file is read first so that the other profile's positions survive; a
            // save in tabletop keeps normal's entries.
            JSONObject root = file.isFile() ? new JSONObject(readText(file)) : new JSONObject();
            JSONObject profiles = root.optJSONObject("profiles");
            if (profiles == null) profiles = new JSONObject();
            JSONObject positions = new JSONObject();
            for (Control control : controls) {
                // A small tolerance, so a control left alone is not saved as moved.
                // added covers one you created, which the theme does not contain at all.
                boolean moved = Math.abs(control.x - control.defX) > 0.0001f
                    || Math.abs(control.y - control.defY) > 0.0001f
                    || Math.abs(control.scale - control.defScale) > 0.0001f
                    || control.hidden != control.defHidden;
                // An added control is always written, even unmoved, because its position exists
                // nowhere else.
                if (!moved && !control.added) continue;
                JSONObject entry = new JSONObject();
                entry.put("x", control.x);
                entry.put("y", control.y);
                entry.put("scale", control.scale);
                entry.put("hidden", control.hidden);
                positions.put(control.id, entry);
            }
            // This profile's positions are replaced wholesale, so a control moved back to its
            // default drops out of the file.
            profiles.put(profile, positions);
            root.put("profiles", profiles);
            // Rebound keys are shared across profiles. Controls you added go with them.
            JSONObject keys = new JSONObject();
            JSONArray extras = new JSONArray();
            for (Control control : controls) {
                if (control.added) {
                    JSONObject extra = new JSONObject();
                    extra.put("id", control.id);
                    extra.put("code", control.code);
                    extras.put(extra);
                } else if (control.rebound()) {
                    keys.put(control.id, control.code);
                }
            }
            root.put("keys", keys);
            root.put("extras", extras);
            root.put("opacity", opacity);
            root.put("look", look);
            file.getParentFile().mkdirs();
            // The JSON is written to a sibling .part file and then renamed over user.json, so a
            // failed write leaves the previous user.json in place.
            File part = new File(file.getPath() + ".part");
            try (FileOutputStream out = new FileOutputStream(part)) {
                out.write(root.toString(1).getBytes(StandardCharsets.UTF_8));
            }
            // A failed rename is thrown so that the catch below logs it like any other save error.
            if (!part.renameTo(file)) throw new IOException("rename to " + file);
            Log.i(TAG, "Saved the " + profile + " controls layout");
        } catch (Exception e) {
            Log.e(TAG, "Could not save the controls layout", e);
        }
    }

    /**
     * A button that is not in the theme: a plain round button you then place
     * and rebind.
     */
    Control addButton(String code) {
        Control control = new Control();
        // The id is what user.json positions and extras are keyed by, so it must stay stable once
        // saved.
        control.id = "added-" + Long.toHexString(System.currentTimeMillis());
        initAdded(control, code);
        control.defX = 0.5f;
        control.x = 0.5f;
        // Centred in the controls area.
        control.y = control.defY = areaTop + (1f - areaTop) * 0.5f;
        controls.add(control);
        return control;
    }

    /**
     * Shared by addButton and addExtras, so new and reloaded buttons get the same type, shape, 1.1
     * scale and code. The defCode equals the code, so an added button never counts as rebound.
     */
    private static void initAdded(Control control, String code) {
        control.type = "button";
        control.added = true;
        control.shape = "circle";
        control.defScale = 1.1f;
        control.scale = 1.1f;
        control.defCode = code;
        control.setCode(code);
    }

    /** Re-create every control you added, at its id, so saved edits find it again. */
    private void addExtras(Context context) {
        // Reads only "extras" from user.json; each entry becomes a button at the saved id with its
        // saved code, and applyEdits later moves it to its saved position.
        File file = userFile(context);
        if (!file.isFile()) return;
        try {
            JSONArray extras = new JSONObject(readText(file)).optJSONArray("extras");
            if (extras == null) return;
            for (int i = 0; i < extras.length(); i++) {
                JSONObject extra = extras.optJSONObject(i);
                // An entry without an id is skipped, because positions could not be matched to it.
                if (extra == null || !extra.has("id")) continue;
                Control control = new Control();
                control.id = extra.optString("id");
                // A missing code falls back to "A".
                initAdded(control, extra.optString("code", "A"));
                control.x = 0.5f;
                control.y = 0.5f;
                controls.add(control);
            }
        } catch (Exception e) {
            Log.e(TAG, "Ignoring unreadable added controls", e);
        }
    }

    /**
     * Reads user.json, if present, and applies opacity and look first, then key rebindings, then
     * this profile's positions; a parse error logs and keeps whatever was already applied.
     */
    private void applyEdits(Context context) {
        File file = userFile(context);
        if (!file.isFile()) return;
        try {
            JSONObject root = new JSONObject(readText(file));
            // Opacity is clamped to 0.1..1, so the overlay can never become fully invisible
            // through the file.
            opacity = clamp((float) root.optDouble("opacity", opacity), 0.1f, 1f);
            look = clamp((float) root.optDouble("look", look), 0.02f, 2f);
            JSONObject keys = root.optJSONObject("keys");
            if (keys != null) {
                for (Control control : controls) {
                    // Added buttons are skipped here because their code comes from "extras";
                    // joysticks and d-pads have nothing to rebind.
                    if (!control.isJoystick() && !control.isDpad() && !control.added
                            && keys.has(control.id)) {
                        control.setCode(keys.optString(control.id, control.code));
                    }
                }
            }
            JSONObject profiles = root.optJSONObject("profiles");
            JSONObject positions = profiles != null ? profiles.optJSONObject(profile) : null;
            // With no positions for this profile, the layout stays at its defaults, though
            // opacity, look and keys are already applied.
            if (positions == null) return;
            for (Control control : controls) {
                JSONObject entry = positions.optJSONObject(control.id);
                if (entry == null) continue;
                // Saved values are clamped to the full screen, 0..1, and scale to 0.3..4; ids with
                // no matching control are ignored.
                control.x = clamp((float) entry.optDouble("x", control.x), 0f, 1f);
                control.y = clamp((float) entry.optDouble("y", control.y), 0f, 1f);
                control.scale = clamp((float) entry.optDouble("scale", control.scale), 0.3f, 4f);
                control.hidden = entry.optBoolean("hidden", control.hidden);
            }
        } catch (Exception e) {
            Log.e(TAG, "Ignoring unreadable control edits", e);
        }
    }

    /** No theme at all: the built-in layout. */
    private void builtIn() {
        // The default layout, in unsqueezed play-area fractions; load squeezes these too in
        // tabletop. Its single joystick drives stick 0.
        Control move = new Control();
        move.id = "move";
        move.type = "joystick";
        move.stick = 0;
        move.x = 0.150f;
        move.y = 0.700f;
        move.scale = 1.2f;
        move.fill = 0x33000000;
        move.strokeWidth = 2;
        move.dynamic = true;      // appears under your thumb
        move.followFinger = true;
        move.dynamicW = 0.36f;    // how far it may move, play-area fraction
        move.dynamicH = 0.62f;
        controls.add(move);

        // Arguments are id, code, centre x, centre y, scale; each button is labelled with its
        // action's name.
        button("fire",   "RT", 0.870f, 0.600f, 1.65f);
        button("altfire","LT", 0.745f, 0.690f, 1.15f);
        button("jump",   "A",  0.935f, 0.815f, 1.25f);
        button("use",    "X",  0.820f, 0.850f, 1.15f);
        button("dash",   "LS", 0.700f, 0.880f, 1.05f);
        button("crouch", "RS", 0.590f, 0.905f, 1.00f);
        button("kick",   "B",  0.950f, 0.420f, 1.05f);
        button("hook",   "RB", 0.845f, 0.370f, 1.05f);
        button("heli",   "LB", 0.745f, 0.440f, 1.00f);
        button("weapons","Y",  0.945f, 0.200f, 1.05f);
        button("powerup","Up", 0.085f, 0.170f, 0.90f);
        button("dynamite","Left", 0.045f, 0.290f, 0.90f);
        button("light",  "Right", 0.125f, 0.290f, 0.90f);
        button("map",    "Down", 0.085f, 0.410f, 0.90f);

        // A wide, short rectangle near the top centre.
        Control pause = button("pause", "Start", 0.600f, 0.075f, 0.62f);
        pause.aspect = 2.2f;
        pause.shape = "rect";

        // A second fire button, hidden until the user shows it.
        button("fire2", "RT", 0.060f, 0.560f, 1.20f).hidden = true;
    }

    /** The menu's virtual d-pad, one of the menu's own controls (menuOnly). */
    private void addMenuArrows() {
        // The one d-pad control; it is menuOnly, so showsInMenu keeps it in menus.
        Control arrows = new Control();
        arrows.id = "menu-arrows";
        arrows.type = "dpad";
        arrows.shape = "circle";
        arrows.menuOnly = true;
        arrows.x = 0.110f;
        arrows.y = 0.850f;
        arrows.scale = 1.0f;
        arrows.fill = 0x40000000;
        controls.add(arrows);
    }

    /**
     * Sets defCode before setCode so that the built-in button does not count as rebound.
     */
    private Control button(String id, String code, float x, float y, float scale) {
        Control control = new Control();
        control.id = id;
        control.type = "button";
        control.shape = "circle";
        control.x = x;
        control.y = y;
        control.scale = scale;
        control.defCode = code;
        control.setCode(code);
        control.label = actionName(code);
        controls.add(control);
        return control;
    }

    /**
     * Reads the theme's name, global scale and controls, and skips any entry it cannot use: a
     * non-object, an unsupported type, or a button with no code. Positions are clamped to 0..1,
     * but scale is not clamped here.
     */
    private void parse(JSONObject root, File themeDir, Context context) {
        JSONObject nameSpec = root.optJSONObject("name");
        JSONObject localized = nameSpec != null ? nameSpec.optJSONObject("locales") : null;
        if (localized != null) name = localized.optString("default", name);
        // A missing "settings" object yields an empty one, so globalScale defaults to 1.0; every
        // control's scale is multiplied by it.
        float globalScale = (float) optObject(root, "settings").optDouble("globalScale", 1.0);
        JSONArray all = root.optJSONArray("controls");
        if (all == null) return;
        // Icons are decoded once, at about twice a joystick's size.
        int iconPx = Math.round(context.getResources().getDisplayMetrics().density * JOYSTICK_DP * 2f);
        for (int i = 0; i < all.length(); i++) {
            JSONObject spec = all.optJSONObject(i);
            if (spec == null) continue;
            Control control = new Control();
            // An entry without an id is named by its index, for example "control3", and user edits
            // are keyed by that name.
            control.id = spec.optString("id", "control" + i);
            control.type = spec.optString("type", "button");
            if (!"button".equals(control.type) && !"joystick".equals(control.type)) {
                Log.w(TAG, "Skipping unsupported control type " + control.type);
                continue;
            }
            JSONObject position = optObject(spec, "position");
            control.x = clamp((float) position.optDouble("x", 0.5), 0f, 1f);
            control.y = clamp((float) position.optDouble("y", 0.5), 0f, 1f);
            control.scale = (float) position.optDouble("scale", 1.0) * globalScale;
            JSONObject properties = optObject(spec, "properties");
            // Properties arrive as strings; a non-numeric aspectRatio falls back to 1, and dynamic
            // flags are on only for the exact text "true".
            control.aspect = clamp(parseFloat(properties.optString("aspectRatio", "1"), 1f), 0.25f, 6f);
            control.dynamic = "true".equals(properties.optString("isDynamic"));
            control.followFinger = "true".equals(properties.optString("followFinger"));
            control.dynamicW = parseFloat(properties.optString("dynamicRangeWidth", "0"), 0f);
            control.dynamicH = parseFloat(properties.optString("dynamicRangeHeight", "0"), 0f);
            JSONObject appearance = optObject(spec, "appearance");
            // A JSON null and a missing label both leave the label null, so caption falls back to
            // the action name.
            control.label = appearance.isNull("label") ? null : appearance.optString("label", null);
            control.shape = appearance.optString("shape", "circle");
            control.fill = color(appearance, "fillColor", control.fill);
            control.stroke = color(appearance, "strokeColor", control.stroke);
            control.pressedFill = color(appearance, "pressedFillColor", control.pressedFill);
            control.pressedStroke = color(appearance, "pressedStrokeColor", control.pressedStroke);
            control.stickFill = color(appearance, "stickFillColor", control.stickFill);
            control.stickPressedFill = color(appearance, "stickPressedFillColor", control.stickPressedFill);
            control.strokeWidth = (float) appearance.optDouble("strokeWidth", control.strokeWidth);
            control.alpha = (float) appearance.optDouble("alpha", 1f);
            control.activeAlpha = (float) appearance.optDouble("activeAlpha", 1f);
            control.icon = icon(appearance, "icon", themeDir, iconPx);
            control.activeIcon = icon(appearance, "activeIcon", themeDir, iconPx);
            control.innerIcon = icon(appearance, "innerIcon", themeDir, iconPx);
            control.outerIcon = icon(appearance, "outerIcon", themeDir, iconPx);
            control.activeInnerIcon = icon(appearance, "activeInnerIcon", themeDir, iconPx);
            control.activeOuterIcon = icon(appearance, "activeOuterIcon", themeDir, iconPx);
            JSONObject mapping = optObject(spec, "mapping");
            if (control.isJoystick()) {
                int up = virtualKey(optObject(mapping, "up"));
                int down = virtualKey(optObject(mapping, "down"));
                int left = virtualKey(optObject(mapping, "left"));
                int right = virtualKey(optObject(mapping, "right"));
                // WASD drives the first stick, a right or mouse stick the second;
                // other keys are pressed as keys.
                String what = (mapping.optString("class") + " "
                    + mapping.optString("stick") + " " + mapping.optString("axis")).toLowerCase(Locale.ROOT);
                // The tests run in order: exact WASD wins even if the text mentions "right", and
                // "right" or "mouse" beats the empty check. Arrow-key mappings fall through to key
                // presses.
                if (up == 'W' && down == 'S' && left == 'A' && right == 'D') {
                    control.stick = 0;
                } else if (what.contains("right") || what.contains("mouse")) {
                    control.stick = 1;
                } else if (up == 0 && down == 0 && left == 0 && right == 0) {
                    control.stick = 0;
                } else {
                    // Stored in up, down, left, right order; a virtual key with no Android
                    // equivalent becomes 0 in its slot.
                    control.keys = new int[] { fromVirtualKey(up), fromVirtualKey(down),
                        fromVirtualKey(left), fromVirtualKey(right) };
                }
            } else {
                // A button keeps only the single code from code(); null means none of its mapping
                // kinds is supported, and the control is dropped.
                control.defCode = code(mapping);
                if (control.defCode == null) {
                    Log.w(TAG, "Skipping " + control.id + ": nothing this port can press");
                    continue;
                }
                control.setCode(control.defCode);
            }
            controls.add(control);
        }
    }

    /** A theme mapping reduced to the one code this port presses. */
    private static String code(JSONObject mapping) {
        // Keyboard mappings become "K" plus the virtual key, but only when fromVirtualKey knows
        // that key. Mouse mappings become the two triggers, and gamepad button names are matched
        // case-insensitively against several naming schemes.
        String kind = mapping.optString("class");
        if ("keyboard".equals(kind)) {
            int key = mapping.optInt("keyCode", 0);
            return fromVirtualKey(key) != 0 ? "K" + key : null;
        }
        if ("mouse".equals(kind)) {
            // Only an explicit "right" button gives LT; any other mouse button, including a
            // missing one, is treated as fire on RT.
            return "right".equalsIgnoreCase(mapping.optString("button")) ? "LT" : "RT";
        }
        if (!"gamepad".equals(kind)) return null;
        switch (mapping.optString("button").toLowerCase(Locale.ROOT)) {
            case "y": return "Y";
            case "x": return "X";
            case "a": return "A";
            case "b": return "B";
            case "lb": case "l1": return "LB";
            case "rb": case "r1": return "RB";
            case "lt": case "l2": return "LT";
            case "rt": case "r2": return "RT";
            case "ls": case "l3": case "leftstickclick": return "LS";
            case "rs": case "r3": case "rightstickclick": return "RS";
            case "start": case "menu": case "options": return "Start";
            case "select": case "back": case "view": case "share": return "Select";
            case "up": case "dpadup": return "Up";
            case "down": case "dpaddown": return "Down";
            case "left": case "dpadleft": return "Left";
            case "right": case "dpadright": return "Right";
            default: return null;
        }
    }

    /**
     * Returns the virtual key only for keyboard mappings and 0 otherwise; a missing direction
     * arrives as an empty object from optObject and so also gives 0.
     */
    private static int virtualKey(JSONObject mapping) {
        return "keyboard".equals(mapping.optString("class")) ? mapping.optInt("keyCode", 0) : 0;
    }

    /**
     * Returns null, which means no layer, when the spec or its iconName is missing, the path is
     * outside the theme, the file is absent, or decoding fails.
     */
    private static Icon icon(JSONObject appearance, String key, File themeDir, int size) {
        JSONObject spec = appearance.optJSONObject(key);
        if (spec == null) return null;
        String path = spec.optString("iconName", null);
        if (path == null || path.isEmpty()) return null;
        File file = new File(themeDir, path);
        // A theme cannot reach outside its own directory.
        try {
            // For example, iconName "../user.json" canonicalises to a path outside theme/ and is
            // rejected. The added separator also stops a sibling directory such as "theme2" from
            // matching the prefix.
            if (!file.getCanonicalPath().startsWith(themeDir.getCanonicalPath() + File.separator)) return null;
        } catch (IOException e) {
            return null;
        }
        if (!file.isFile()) return null;
        Icon out = new Icon();
        out.path = path;
        out.scale = (float) spec.optDouble("scale", 1.0);
        out.alpha = (float) spec.optDouble("alpha", 1.0);
        out.crop = !"fit".equals(spec.optString("scaleMode", "crop"));
        out.bitmap = decode(file, size);
        return out.bitmap != null ? out : null;
    }

    /** Decode an icon at roughly the wanted size instead of its full size. */
    private static Bitmap decode(File file, int size) {
        // First reads only the dimensions, then picks a power-of-two inSampleSize so the decoded
        // bitmap stays at least size pixels on its longer side.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= size) sample *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    /** An action a control can press, with its name and an optional menu caption. */
    static final class Action {
        final String code;
        final String name;
        final String menuName;
        Action(String code, String name, String menuName) {
            this.code = code; this.name = name; this.menuName = menuName;
        }
    }

    /**
     * Searched linearly by action(), so each code appears once. The K48..K57 entries are the digit
     * virtual keys that fromVirtualKey maps to KEYCODE_0..KEYCODE_9.
     */
    static final Action[] ACTIONS = {
        new Action("RT", "Fire", null),
        new Action("LT", "Alt fire", null),
        new Action("A", "Jump", "OK"),
        new Action("X", "Use", null),
        new Action("B", "Kick", "Back"),
        new Action("LS", "Dash", null),
        new Action("RS", "Crouch", null),
        new Action("RB", "Hook", null),
        new Action("LB", "Heli", null),
        new Action("Y", "Weapons", null),
        new Action("Up", "Power-up", null),
        new Action("Left", "Dynamite", null),
        new Action("Right", "Light", null),
        new Action("Down", "Map", null),
        new Action("Start", "Pause", "Menu"),
        new Action("Select", "Select", null),
        new Action("K49", "Weapon 1", null), new Action("K50", "Weapon 2", null),
        new Action("K51", "Weapon 3", null), new Action("K52", "Weapon 4", null),
        new Action("K53", "Weapon 5", null), new Action("K54", "Weapon 6", null),
        new Action("K55", "Weapon 7", null), new Action("K56", "Weapon 8", null),
        new Action("K57", "Weapon 9", null), new Action("K48", "Weapon 0", null),
    };

    /** The Action for a stored code, or null for a raw key we show literally. */
    static Action action(String code) {
        // Exact, case-sensitive match; a null code matches nothing and returns null.
        for (Action a : ACTIONS) if (a.code.equals(code)) return a;
        return null;
    }

    /** A code's display name. */
    static String actionName(String code) {
        // A listed code gives its name. Any other "K" code shows the Android key name without its
        // prefix, so "K32" gives "SPACE". A null code gives an empty string.
        Action a = action(code);
        if (a != null) return a.name;
        if (code != null && code.startsWith("K")) {
            return KeyEvent.keyCodeToString(fromVirtualKey(parseInt(code.substring(1))))
                .replace("KEYCODE_", "");
        }
        return code == null ? "" : code;
    }

    /** The pad bit a code presses, or -1 for key codes. */
    static int padBit(String code) {
        // Returns a PadState constant for each gamepad code that code() can produce, and -1 for
        // everything else, which sends setCode on to the key path.
        if (code == null) return -1;
        switch (code) {
            case "Up": return PadState.DPAD_UP;
            case "Down": return PadState.DPAD_DOWN;
            case "Left": return PadState.DPAD_LEFT;
            case "Right": return PadState.DPAD_RIGHT;
            case "Y": return PadState.NORTH;
            case "B": return PadState.EAST;
            case "A": return PadState.SOUTH;
            case "X": return PadState.WEST;
            case "LS": return PadState.LEFT_STICK;
            case "RS": return PadState.RIGHT_STICK;
            case "LB": return PadState.LEFT_SHOULDER;
            case "RB": return PadState.RIGHT_SHOULDER;
            case "Start": return PadState.START;
            case "Select": return PadState.SELECT;
            case "LT": return PadState.LEFT_TRIGGER;
            case "RT": return PadState.RIGHT_TRIGGER;
            default: return -1;
        }
    }

    /** A theme's virtual-key code as an Android key code, or 0. */
    static int fromVirtualKey(int virtualKey) {
        // Letters and digits map by offset, since their virtual keys equal their ASCII values: 'C'
        // (67) gives KEYCODE_A + 2. Codes 112..123 map to F1..F12 by offset, the listed codes map
        // directly, and any other value gives 0, meaning unsupported.
        if (virtualKey >= 'A' && virtualKey <= 'Z') {
            return virtualKey - 'A' + KeyEvent.KEYCODE_A;
        }
        if (virtualKey >= '0' && virtualKey <= '9') {
            return virtualKey - '0' + KeyEvent.KEYCODE_0;
        }
        if (virtualKey >= 112 && virtualKey <= 123) { // F1 .. F12
            return virtualKey - 112 + KeyEvent.KEYCODE_F1;
        }
        switch (virtualKey) {
            case 8: return KeyEvent.KEYCODE_DEL;
            case 9: return KeyEvent.KEYCODE_TAB;
            case 13: return KeyEvent.KEYCODE_ENTER;
            case 16: case 160: return KeyEvent.KEYCODE_SHIFT_LEFT;
            case 17: case 162: return KeyEvent.KEYCODE_CTRL_LEFT;
            case 18: case 164: return KeyEvent.KEYCODE_ALT_LEFT;
            case 27: return KeyEvent.KEYCODE_ESCAPE;
            case 32: return KeyEvent.KEYCODE_SPACE;
            case 37: return KeyEvent.KEYCODE_DPAD_LEFT;
            case 38: return KeyEvent.KEYCODE_DPAD_UP;
            case 39: return KeyEvent.KEYCODE_DPAD_RIGHT;
            case 40: return KeyEvent.KEYCODE_DPAD_DOWN;
            case 161: return KeyEvent.KEYCODE_SHIFT_RIGHT;
            case 163: return KeyEvent.KEYCODE_CTRL_RIGHT;
            default: return 0;
        }
    }

    /**
     * Theme colours are JSON numbers holding ARGB. They are read as a long and cast to int, so a
     * value above Integer.MAX_VALUE still keeps its alpha byte. The fallback is widened unsigned
     * for the same reason.
     */
    private static int color(JSONObject appearance, String key, int fallback) {
        return appearance.has(key) && !appearance.isNull(key)
            ? (int) appearance.optLong(key, fallback & 0xFFFFFFFFL) : fallback;
    }

    /**
     * Never returns null: a missing, non-object or null-parent lookup gives a new empty object, so
     * chains of optional sections need no null checks.
     */
    private static JSONObject optObject(JSONObject parent, String key) {
        JSONObject found = parent != null ? parent.optJSONObject(key) : null;
        return found != null ? found : new JSONObject();
    }

    /**
     * Any failure, including a null string, returns the fallback.
     */
    private static float parseFloat(String text, float fallback) {
        try { return Float.parseFloat(text); } catch (Exception e) { return fallback; }
    }

    /**
     * Any failure returns 0, which fromVirtualKey treats as no key.
     */
    private static int parseInt(String text) {
        try { return Integer.parseInt(text); } catch (Exception e) { return 0; }
    }

    /**
     * Inclusive bounds: clamp(1.2, 0, 1) gives 1, and clamp(-0.1, 0, 1) gives 0.
     */
    static float clamp(float value, float min, float max) {
        return value < min ? min : value > max ? max : value;
    }

    /**
     * Collects all bytes before decoding as UTF-8, so a multi-byte character split across two 16
     * KiB reads is still decoded correctly.
     */
    static String readText(File file) throws IOException {
        try (InputStream in = new FileInputStream(file);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[16384];
            for (int n; (n = in.read(chunk)) > 0; ) out.write(chunk, 0, n);
            return out.toString("UTF-8");
        }
    }

}
