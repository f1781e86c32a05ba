package dev.valledex.shell;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws the controls of a {@link ControlsLayout} over the game and turns touches on them into
 * pad buttons, sticks, keys and look movement ({@link PadState}). Many fingers work at once.
 * While editing, a tap selects a control, a drag moves it and a pinch resizes it, and nothing
 * reaches the game.
 */
final class TouchControlsView extends View {

    /** Receives the keys the controls press (MouseActivity sends them to the game). */
    interface KeySink {
        void key(int keyCode, boolean down);
    }

    /** Hears which control is selected while editing (null: none). */
    interface SelectionListener {
        void onSelected(ControlsLayout.Control selected);
    }

    /** What one finger holds. */
    private static final class Finger {
        /** Null: the finger turns the view. */
        ControlsLayout.Control control;
        /** A joystick's centre while held, which a dynamic one takes from the thumb. */
        float baseX, baseY;
        /** A joystick's deflection, -1 to 1 on each axis. */
        float stickX, stickY;
        /** The last position of a look drag. */
        float lastX, lastY;
        /** The pad bit held by a button or the menu arrows, or -1. */
        int bit = -1;
        /** The key held by a button, or 0. */
        int key;
        /** A joystick's keys held, one bit per direction: up, down, left, right. */
        int keysHeld;
    }

    /** Deflection past which a joystick mapped to keys presses the key of that side. */
    private static final float KEY_THRESHOLD = 0.5f;
    /** The menu arrows press nothing in this inner part of their circle. */
    private static final float ARROWS_DEAD = 0.2f;
    /** Editing: controls hidden in play are drawn at this part of their alpha. */
    private static final float HIDDEN_ALPHA = 0.35f;
    private static final int SELECTED_COLOUR = 0xFFE8C46A;

    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final SparseArray<Finger> fingers = new SparseArray<>();

    private ControlsLayout layout;
    private KeySink keySink;
    private SelectionListener selectionListener;

    /** The fold in window coordinates: the game's bottom and the controls' top; -1: none. */
    private int gameBottom = -1, areaTop = -1;

    private boolean editing;
    private ControlsLayout.Control selected;
    /** Editing: the control being dragged, and the finger's last position. */
    private ControlsLayout.Control dragging;
    private float dragX, dragY;
    /** Editing: the fingers' spacing and the control's scale when a pinch began (0: none). */
    private float pinchStart, pinchScale;

    /** Whether the last drawing showed the game's controls (true) or the menu's. */
    private boolean drawnInGame;

    /**
     * The game flips PadState's gameplay bit itself, unseen by this view, so the bit is looked at
     * a few times a second and the controls are drawn again when it changed.
     */
    private final Runnable watchGameplay = new Runnable() {
        @Override public void run() {
            if (PadState.gameplay() != drawnInGame) invalidate();
            postDelayed(this, 250);
        }
    };

    TouchControlsView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
    }

    void setKeySink(KeySink sink) {
        keySink = sink;
    }

    void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    ControlsLayout getLayout() {
        return layout;
    }

    /** Shows a new layout; anything held on the old one is let go first. */
    void setLayout(ControlsLayout layout) {
        releaseAll();
        this.layout = layout;
        dragging = null;
        pinchStart = 0;
        // The old layout's controls are gone, so a selection of one of them ends.
        if (selected != null) select(null);
        applyLook();
        invalidate();
    }

    /** Keeps the controls' area below the fold (window coordinates; -1, -1: no fold). */
    void setFold(int gameBottom, int areaTop) {
        this.gameBottom = gameBottom;
        this.areaTop = areaTop;
        invalidate();
    }

    void setEditing(boolean editing) {
        // Whatever the fingers hold is let go, so no button stays down while the game waits.
        if (editing) releaseAll();
        this.editing = editing;
        dragging = null;
        pinchStart = 0;
        invalidate();
    }

    void select(ControlsLayout.Control control) {
        selected = control;
        if (selectionListener != null) selectionListener.onSelected(control);
        invalidate();
    }

    ControlsLayout.Control getSelected() {
        return selected;
    }

    /** Publishes the layout's look speed to the game. */
    void applyLook() {
        if (layout != null) PadState.sensitivity(layout.look);
    }

    /** Lets go of everything: pad buttons, sticks, and every key held goes up. */
    void releaseAll() {
        for (int i = 0; i < fingers.size(); i++) release(fingers.valueAt(i));
        fingers.clear();
        PadState.releaseAll();
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(watchGameplay);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(watchGameplay);
        super.onDetachedFromWindow();
    }

    // -- Geometry -------------------------------------------------------------------

    private float dp(float value) {
        return value * density;
    }

    /** A control's height in pixels: its kind's size at scale 1 times its scale. */
    private float size(ControlsLayout.Control c) {
        float base = c.isJoystick() ? ControlsLayout.JOYSTICK_DP
                : c.isDpad() ? ControlsLayout.DPAD_DP : ControlsLayout.BUTTON_DP;
        return dp(base) * c.scale;
    }

    /** The finger holding a control, or null. */
    private Finger holder(ControlsLayout.Control c) {
        for (int i = 0; i < fingers.size(); i++) {
            if (fingers.valueAt(i).control == c) return fingers.valueAt(i);
        }
        return null;
    }

    /** A control's box, widened by its aspect; a held joystick sits where its finger put it. */
    private RectF bounds(ControlsLayout.Control c) {
        float cx = c.x * getWidth(), cy = c.y * getHeight();
        Finger f = c.isJoystick() ? holder(c) : null;
        if (f != null) {
            cx = f.baseX;
            cy = f.baseY;
        }
        float h = size(c), w = h * c.aspect;
        return new RectF(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
    }

    private static boolean inside(ControlsLayout.Control c, RectF r, float x, float y) {
        if (!r.contains(x, y)) return false;
        if ("rect".equals(c.shape)) return true;
        // A circle (or an oval, when widened): inside the ellipse that fills the box.
        float nx = (x - r.centerX()) / (r.width() / 2), ny = (y - r.centerY()) / (r.height() / 2);
        return nx * nx + ny * ny <= 1f;
    }

    /** Where a window y lies in this view. */
    private float viewY(int windowY) {
        int[] loc = new int[2];
        getLocationInWindow(loc);
        return windowY - loc[1];
    }

    /** The top of the controls' area as a fraction of the view: 0 without a fold. */
    private float areaTopFraction() {
        if (areaTop < 0 || getHeight() <= 0) return 0f;
        return ControlsLayout.clamp(viewY(areaTop) / getHeight(), 0f, 1f);
    }

    /**
     * Whether a control takes part now: the menu's controls (the menu arrows and the buttons the
     * menu uses) in the menu, and the game's in the game.
     */
    private static boolean active(ControlsLayout.Control c, boolean inGame) {
        if (c.hidden) return false;
        return inGame ? !c.menuOnly : c.showsInMenu();
    }

    /**
     * The control under a finger: the topmost one drawn there, else a free dynamic joystick whose
     * range covers the spot. While editing every control counts, hidden ones too.
     */
    private ControlsLayout.Control hit(float x, float y, boolean inGame) {
        for (int i = layout.controls.size() - 1; i >= 0; i--) {
            ControlsLayout.Control c = layout.controls.get(i);
            if (!editing && !active(c, inGame)) continue;
            // A joystick follows one finger only.
            if (!editing && c.isJoystick() && holder(c) != null) continue;
            if (inside(c, bounds(c), x, y)) return c;
        }
        if (editing) return null;
        for (int i = layout.controls.size() - 1; i >= 0; i--) {
            ControlsLayout.Control c = layout.controls.get(i);
            if (!c.isJoystick() || !c.dynamic || !active(c, inGame) || holder(c) != null) continue;
            // The range is a box of dynamicW by dynamicH (fractions of the view) around its place.
            if (Math.abs(x - c.x * getWidth()) <= c.dynamicW * getWidth() / 2
                    && Math.abs(y - c.y * getHeight()) <= c.dynamicH * getHeight() / 2) return c;
        }
        return null;
    }

    // -- Input ------------------------------------------------------------------------

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (layout == null) return false;
        if (editing) {
            edit(e);
            return true;
        }
        int action = e.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int i = e.getActionIndex();
                boolean taken = down(e.getPointerId(i), e.getX(i), e.getY(i));
                // A first finger the controls do not use goes on to the game, with its gesture.
                if (action == MotionEvent.ACTION_DOWN && !taken) return false;
                break;
            }
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < e.getPointerCount(); i++) {
                    move(e.getPointerId(i), e.getX(i), e.getY(i));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                int id = e.getPointerId(e.getActionIndex());
                Finger f = fingers.get(id);
                if (f != null) release(f);
                fingers.remove(id);
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                releaseAll();
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    /** A new finger: presses what it lands on. False when the controls have no use for it. */
    private boolean down(int id, float x, float y) {
        boolean inGame = PadState.gameplay();
        ControlsLayout.Control c = hit(x, y, inGame);
        Finger f = new Finger();
        if (c == null) {
            // On no control: in the game a drag turns the view, except on the game's own part
            // above the fold; in the menu the touch is the game's.
            if (!inGame || gameBottom >= 0 && y < viewY(gameBottom)) return false;
            f.lastX = x;
            f.lastY = y;
            fingers.put(id, f);
            return true;
        }
        f.control = c;
        fingers.put(id, f);
        if (c.isJoystick()) {
            // A dynamic joystick appears under the thumb, a fixed one stays at its place.
            f.baseX = c.dynamic ? x : c.x * getWidth();
            f.baseY = c.dynamic ? y : c.y * getHeight();
            stickTo(f, x, y);
        } else if (c.isDpad()) {
            arrowTo(f, x, y);
        } else if (c.pad >= 0) {
            f.bit = c.pad;
            PadState.button(c.pad, true);
        } else if (c.key != 0) {
            f.key = c.key;
            sendKey(c.key, true);
        }
        return true;
    }

    private void move(int id, float x, float y) {
        Finger f = fingers.get(id);
        if (f == null) return;
        if (f.control == null) {
            // The look moves by the drag in dp; the game scales it by the look speed.
            PadState.look((x - f.lastX) / density, (y - f.lastY) / density);
            f.lastX = x;
            f.lastY = y;
        } else if (f.control.isJoystick()) {
            stickTo(f, x, y);
        } else if (f.control.isDpad()) {
            arrowTo(f, x, y);
        }
        // A button stays pressed until its finger lifts, wherever the finger goes.
    }

    /** Sets a joystick from the finger, -1 to 1 across its radius (y grows downwards). */
    private void stickTo(Finger f, float x, float y) {
        ControlsLayout.Control c = f.control;
        float r = size(c) / 2;
        float dx = (x - f.baseX) / r, dy = (y - f.baseY) / r;
        float len = (float) Math.hypot(dx, dy);
        if (len > 1f) {
            dx /= len;
            dy /= len;
            // followFinger drags the base along, so the finger stays on the rim.
            if (c.followFinger) {
                f.baseX = x - dx * r;
                f.baseY = y - dy * r;
            }
        }
        f.stickX = dx;
        f.stickY = dy;
        if (c.stick >= 0) {
            PadState.stick(c.stick, dx, dy);
            return;
        }
        // A joystick mapped to keys presses the key of each side it leans past the threshold.
        int want = (dy < -KEY_THRESHOLD ? 1 : 0) | (dy > KEY_THRESHOLD ? 2 : 0)
                | (dx < -KEY_THRESHOLD ? 4 : 0) | (dx > KEY_THRESHOLD ? 8 : 0);
        setKeys(f, want);
    }

    /** Presses and releases a joystick's keys so that exactly those in want are held. */
    private void setKeys(Finger f, int want) {
        int[] keys = f.control.keys;
        for (int side = 0; side < 4 && side < keys.length; side++) {
            int bit = 1 << side;
            if ((f.keysHeld & bit) != (want & bit) && keys[side] != 0) {
                sendKey(keys[side], (want & bit) != 0);
            }
        }
        f.keysHeld = want;
    }

    /** The menu arrows press the d-pad bit of the side the finger is on. */
    private void arrowTo(Finger f, float x, float y) {
        ControlsLayout.Control c = f.control;
        float dx = x - c.x * getWidth(), dy = y - c.y * getHeight();
        int bit = Math.hypot(dx, dy) < size(c) / 2 * ARROWS_DEAD ? -1
                : Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? PadState.DPAD_LEFT : PadState.DPAD_RIGHT)
                : (dy < 0 ? PadState.DPAD_UP : PadState.DPAD_DOWN);
        if (bit == f.bit) return;
        if (f.bit >= 0) PadState.button(f.bit, false);
        if (bit >= 0) PadState.button(bit, true);
        f.bit = bit;
    }

    /** Lets go of what a finger holds. */
    private void release(Finger f) {
        if (f.bit >= 0) PadState.button(f.bit, false);
        if (f.key != 0) sendKey(f.key, false);
        if (f.control != null && f.control.isJoystick()) {
            if (f.control.stick >= 0) PadState.stick(f.control.stick, 0, 0);
            else setKeys(f, 0);
        }
        f.bit = -1;
        f.key = 0;
    }

    private void sendKey(int keyCode, boolean down) {
        if (keySink != null) keySink.key(keyCode, down);
    }

    /** Editing: a tap selects, a drag moves, a pinch resizes. */
    private void edit(MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                select(hit(e.getX(), e.getY(), true));
                dragging = selected;
                dragX = e.getX();
                dragY = e.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger starts a pinch on the selected control; the drag stops.
                if (selected != null && e.getPointerCount() == 2) {
                    pinchStart = spacing(e);
                    pinchScale = selected.scale;
                    dragging = null;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pinchStart > 0 && e.getPointerCount() >= 2 && selected != null) {
                    selected.scale = ControlsLayout.clamp(pinchScale * spacing(e) / pinchStart, 0.3f, 4f);
                    // The listener hears it, so the editor's size label follows.
                    if (selectionListener != null) selectionListener.onSelected(selected);
                } else if (dragging != null && getWidth() > 0 && getHeight() > 0) {
                    dragging.x = ControlsLayout.clamp(dragging.x + (e.getX() - dragX) / getWidth(), 0f, 1f);
                    // Below the fold, when there is one.
                    dragging.y = ControlsLayout.clamp(dragging.y + (e.getY() - dragY) / getHeight(),
                            areaTopFraction(), 1f);
                    dragX = e.getX();
                    dragY = e.getY();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The pinch ends; the finger left does not start dragging, so nothing jumps.
                pinchStart = 0;
                break;
            default:
                // Up or cancel: the gesture is over.
                dragging = null;
                pinchStart = 0;
                break;
        }
        invalidate();
    }

    private static float spacing(MotionEvent e) {
        return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
    }

    // -- Drawing ----------------------------------------------------------------------

    @Override
    protected void onDraw(Canvas canvas) {
        if (layout == null) return;
        boolean inGame = PadState.gameplay();
        drawnInGame = inGame;
        for (ControlsLayout.Control c : layout.controls) {
            // While editing every control shows, the hidden ones faintly, so they can be shown.
            if (!editing && !active(c, inGame)) continue;
            Finger f = holder(c);
            boolean pressed = f != null;
            float alpha = layout.opacity * (pressed ? c.activeAlpha : c.alpha)
                    * (editing && c.hidden ? HIDDEN_ALPHA : 1f);
            RectF box = bounds(c);
            ControlsLayout.Icon icon = pressed && c.activeIcon != null ? c.activeIcon : c.icon;
            if (c.isJoystick()) {
                ControlsLayout.Icon outer = pressed && c.activeOuterIcon != null
                        ? c.activeOuterIcon : c.outerIcon != null ? c.outerIcon : icon;
                shape(canvas, c, box, pressed, alpha);
                if (outer != null) icon(canvas, outer, box, alpha);
                // The knob, moved by the deflection within the base.
                float r = box.height() / 2, knob = r * 0.45f;
                float kx = box.centerX() + (f != null ? f.stickX : 0) * (r - knob);
                float ky = box.centerY() + (f != null ? f.stickY : 0) * (r - knob);
                RectF knobBox = new RectF(kx - knob, ky - knob, kx + knob, ky + knob);
                fill(canvas, c, knobBox, pressed ? c.stickPressedFill : c.stickFill, alpha);
                ControlsLayout.Icon inner = pressed && c.activeInnerIcon != null
                        ? c.activeInnerIcon : c.innerIcon;
                if (inner != null) icon(canvas, inner, knobBox, alpha);
            } else if (c.isDpad()) {
                shape(canvas, c, box, false, alpha);
                arrows(canvas, c, box, f != null ? f.bit : -1, alpha);
            } else {
                shape(canvas, c, box, pressed, alpha);
                if (icon != null) {
                    icon(canvas, icon, box, alpha);
                } else {
                    caption(canvas, c.caption(inGame), box, alpha);
                }
            }
            if (editing && c == selected) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(2));
                paint.setColor(SELECTED_COLOUR);
                canvas.drawRect(box, paint);
            }
        }
    }

    /** A colour with its alpha multiplied. */
    private static int faded(int colour, float alpha) {
        int a = Math.round((colour >>> 24) * ControlsLayout.clamp(alpha, 0f, 1f));
        return (a << 24) | (colour & 0xFFFFFF);
    }

    private void fill(Canvas canvas, ControlsLayout.Control c, RectF box, int colour, float alpha) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(faded(colour, alpha));
        draw(canvas, c, box);
    }

    /** The control's body: fill and stroke, in the pressed colours while pressed. */
    private void shape(Canvas canvas, ControlsLayout.Control c, RectF box, boolean pressed, float alpha) {
        fill(canvas, c, box, pressed ? c.pressedFill : c.fill, alpha);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(c.strokeWidth));
        paint.setColor(faded(pressed ? c.pressedStroke : c.stroke, alpha));
        draw(canvas, c, box);
    }

    private void draw(Canvas canvas, ControlsLayout.Control c, RectF box) {
        if ("rect".equals(c.shape)) {
            float corner = Math.min(box.width(), box.height()) * 0.25f;
            canvas.drawRoundRect(box, corner, corner, paint);
        } else {
            canvas.drawOval(box, paint);
        }
    }

    /** An icon scaled about the box's centre: crop fills the box, fit shows all of the icon. */
    private void icon(Canvas canvas, ControlsLayout.Icon icon, RectF box, float alpha) {
        Bitmap b = icon.bitmap;
        float w = box.width() * icon.scale, h = box.height() * icon.scale;
        float k = icon.crop ? Math.max(w / b.getWidth(), h / b.getHeight())
                : Math.min(w / b.getWidth(), h / b.getHeight());
        float cx = box.centerX(), cy = box.centerY();
        float dw = b.getWidth() * k / 2, dh = b.getHeight() * k / 2;
        canvas.save();
        // Cropping cuts the icon off at the edges of its scaled box.
        if (icon.crop) canvas.clipRect(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
        bitmapPaint.setAlpha(Math.round(255 * ControlsLayout.clamp(alpha * icon.alpha, 0f, 1f)));
        canvas.drawBitmap(b, null, new RectF(cx - dw, cy - dh, cx + dw, cy + dh), bitmapPaint);
        canvas.restore();
    }

    private void caption(Canvas canvas, String text, RectF box, float alpha) {
        if (text == null || text.isEmpty()) return;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(faded(0xFFFFFFFF, alpha));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(Math.min(box.height() * 0.32f, dp(16)));
        // Narrowed to fit the box, with a little margin.
        float width = paint.measureText(text);
        if (width > box.width() * 0.9f) paint.setTextSize(paint.getTextSize() * box.width() * 0.9f / width);
        Paint.FontMetrics m = paint.getFontMetrics();
        canvas.drawText(text, box.centerX(), box.centerY() - (m.ascent + m.descent) / 2, paint);
    }

    /** The menu arrows: four triangles, the pressed side in the pressed colours. */
    private void arrows(Canvas canvas, ControlsLayout.Control c, RectF box, int pressedBit, float alpha) {
        float cx = box.centerX(), cy = box.centerY(), r = box.height() / 2;
        int[] bits = {PadState.DPAD_UP, PadState.DPAD_DOWN, PadState.DPAD_LEFT, PadState.DPAD_RIGHT};
        float[][] dirs = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
        for (int i = 0; i < 4; i++) {
            float ux = dirs[i][0], uy = dirs[i][1];
            // A triangle pointing outwards, between 40% and 80% of the radius.
            float tipX = cx + ux * r * 0.8f, tipY = cy + uy * r * 0.8f;
            float baseX = cx + ux * r * 0.4f, baseY = cy + uy * r * 0.4f;
            float half = r * 0.22f;
            Path p = new Path();
            p.moveTo(tipX, tipY);
            p.lineTo(baseX - uy * half, baseY + ux * half);
            p.lineTo(baseX + uy * half, baseY - ux * half);
            p.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(faded(bits[i] == pressedBit ? c.pressedStroke : c.stroke, alpha));
            canvas.drawPath(p, paint);
        }
    }
}
