/*
 * Puts a small round edit button over the game; a long press enters edit mode, which switches
 * TouchControlsView into editing, hides that button and shows a toolbar that is built once on
 * first use. Toolbar actions change either the control selected in the view (size, hidden or
 * removed, action code) or the whole layout (opacity, look, reset); each change redraws the view
 * and refreshes the toolbar texts through updateToolbar, which the view's selection listener also
 * calls. finish either saves the layout or asks the host to reload it. The host is told each time
 * edit mode starts or ends.
 */
package dev.valledex.shell;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The on-screen control editor, shown over the game.
 *
 * <p>Edit mode works on {@link TouchControlsView}'s controls with a floating toolbar: Done saves
 * the layout, Cancel asks the host to reload.
 */
final class InGameControlsEditor {

    /**
     * Callbacks to the screen that owns the editor; onEditingChanged comes after the editor's own
     * state has switched, and reload comes only after a cancel.
     */
    interface Host {
        /** Editing was cancelled: the controls are to be reloaded. */
        void reload();

        /** Edit mode has started or ended. */
        void onEditingChanged(boolean editing);
    }

    private final Activity activity;
    private final FrameLayout root;
    private final TouchControlsView controls;
    private final Host host;
    private final float density;

    /** The button that opens the editor, hidden while it edits. */
    private final TextView editButton;
    /**
     * editing makes repeated start or finish calls do nothing; buttonWanted keeps the visibility
     * asked for through setButtonVisible, even during editing, so finish can restore it.
     */
    private boolean editing;
    private boolean toolbarAtTop = true;
    private boolean buttonWanted = true;

    /** The floating toolbar, built lazily, at the top or the bottom of the screen. */
    private HorizontalScrollView toolbarScroll;
    /**
     * Texts rewritten by updateToolbar; they stay null until buildToolbar runs, which
     * updateToolbar detects through sizeLabel.
     */
    private TextView sizeLabel, hideButton, actionButton, opacityLabel, lookLabel;

    InGameControlsEditor(Activity activity, FrameLayout root, TouchControlsView controls,
                         Host host) {
        this.activity = activity;
        this.root = root;
        this.controls = controls;
        this.host = host;
        // Screen density used by dp() to turn dp into pixels; at density 2.75, dp(32) gives 88
        // pixels.
        density = activity.getResources().getDisplayMetrics().density;

        editButton = new TextView(activity);
        editButton.setText("\u270E");
        editButton.setTextColor(0xCCFFFFFF);
        editButton.setTextSize(15);
        editButton.setGravity(Gravity.CENTER);
        editButton.setAlpha(0.5f);
        editButton.setContentDescription("Edit on-screen controls");
        GradientDrawable round = new GradientDrawable();
        round.setShape(GradientDrawable.OVAL);
        round.setColor(0x66000000);
        // Math.max keeps the outline at least one pixel wide on screens where 1.5 dp would round
        // to zero.
        round.setStroke(Math.max(1, dp(1.5f)), 0x88FFFFFF);
        editButton.setBackground(round);
        /* A long press opens the editor; a tap only explains how. */
        editButton.setOnClickListener(v -> Toast.makeText(activity,
                "Hold to edit the on-screen controls", Toast.LENGTH_SHORT).show());
        editButton.setOnLongClickListener(v -> {
            start();
            return true;
        });
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                dp(32), dp(32), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        params.topMargin = dp(36);
        root.addView(editButton, params);

        // Selecting a control refreshes the toolbar texts; before the toolbar exists,
        // updateToolbar returns at once.
        controls.setSelectionListener(selected -> updateToolbar());
    }

    boolean isEditing() {
        return editing;
    }

    /**
     * During editing only the wish is stored; the button stays hidden until finish applies it.
     */
    void setButtonVisible(boolean visible) {
        buttonWanted = visible;
        if (!editing) {
            editButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    void start() {
        // Editing needs a loaded layout; a call while already editing is ignored.
        if (editing || controls.getLayout() == null) {
            return;
        }
        editing = true;
        controls.setEditing(true);
        // Clearing the selection makes the toolbar start with its neutral texts, "size" and
        // "Action".
        controls.select(null);
        editButton.setVisibility(View.GONE);
        // The toolbar is built on the first edit only; later edits just show it again.
        if (toolbarScroll == null) {
            buildToolbar();
        }
        toolbarScroll.setVisibility(View.VISIBLE);
        updateToolbar();
        host.onEditingChanged(true);
        // The two halves join into one sentence: "Half-folded layout: drag…" for a tabletop
        // layout, otherwise "Drag…".
        Toast.makeText(activity,
                (controls.getLayout().tabletop()
                        ? "Half-folded layout: d" : "D")
                        + "rag a control to move it \u00b7 pinch or \u2212/+ to resize",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * With save true the layout is written through ControlsLayout.save; with false the edits are
     * left in memory and the host's reload is expected to replace them.
     */
    void finish(boolean save) {
        if (!editing) {
            return;
        }
        editing = false;
        ControlsLayout layout = controls.getLayout();
        if (save && layout != null) {
            layout.save(activity);
        }
        controls.select(null);
        controls.setEditing(false);
        if (toolbarScroll != null) {
            toolbarScroll.setVisibility(View.GONE);
        }
        // Restores the button as last requested by setButtonVisible, including requests made while
        // editing.
        editButton.setVisibility(buttonWanted ? View.VISIBLE : View.GONE);
        host.onEditingChanged(false);
        if (!save) {
            /* Cancelled: the host reloads the controls, dropping the unsaved edits. */
            host.reload();
        } else {
            Toast.makeText(activity, "Controls saved", Toast.LENGTH_SHORT).show();
        }
    }

    /** The floating editor toolbar. */
    private void buildToolbar() {
        // Two rows in one column: the top row acts on the selected control and holds Cancel and
        // Done; the second row acts on the whole layout and moves the toolbar.
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = dp(6);
        column.setPadding(pad, pad, pad, pad);
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(0xE0202228);
        panel.setCornerRadius(dp(14));
        column.setBackground(panel);

        LinearLayout topRow = row();
        column.addView(topRow);
        // Minus divides by 1.1 and plus multiplies by 1.1, so one press of each returns to the
        // same size, up to float rounding.
        topRow.addView(button("\u2212", v -> resize(1 / 1.1f)));
        sizeLabel = label("size", 52);
        topRow.addView(sizeLabel);
        topRow.addView(button("+", v -> resize(1.1f)));
        hideButton = button("Hide", v -> toggleHidden());
        hideButton.setMinWidth(dp(70));
        topRow.addView(hideButton);
        actionButton = button("Action", v -> pickAction());
        actionButton.setMinWidth(dp(84));
        topRow.addView(actionButton);
        topRow.addView(button("+ Add", v -> addButton()));
        topRow.addView(gap());
        topRow.addView(button("Cancel", v -> finish(false)));
        TextView done = button("Done", v -> finish(true));
        ((GradientDrawable) done.getBackground()).setColor(0xFF7A5A20);
        topRow.addView(done);

        LinearLayout lookRow = row();
        ((LinearLayout.LayoutParams) lookRow.getLayoutParams()).topMargin = dp(6);
        column.addView(lookRow);
        lookRow.addView(button("\u25D0\u2212", v -> opacity(-0.1f)));
        opacityLabel = label("", 44);
        lookRow.addView(opacityLabel);
        lookRow.addView(button("\u25D0+", v -> opacity(0.1f)));
        lookRow.addView(gap());
        lookRow.addView(button("\u2212", v -> look(1 / 1.15f)));
        lookLabel = label("", 76);
        lookRow.addView(lookLabel);
        lookRow.addView(button("+", v -> look(1.15f)));
        lookRow.addView(gap());
        lookRow.addView(button("Reset", v -> new AlertDialog.Builder(activity)
                .setMessage("Put every control back where it started?")
                .setPositiveButton("Reset", (d, w) -> {
                    // After reset, applyLook, a cleared selection and updateToolbar make the view
                    // and the labels show the restored values.
                    controls.getLayout().reset();
                    controls.applyLook();
                    controls.select(null);
                    controls.invalidate();
                    updateToolbar();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show()));
        lookRow.addView(button("\u21C5", v -> {
            toolbarAtTop = !toolbarAtTop;
            placeToolbar();
        }));

        // The scroll view lets the wide rows slide sideways on narrow screens instead of being cut
        // off.
        toolbarScroll = new HorizontalScrollView(activity);
        toolbarScroll.setHorizontalScrollBarEnabled(false);
        toolbarScroll.addView(column);
        root.addView(toolbarScroll);
        placeToolbar();
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    /**
     * Both margins are always set; FrameLayout uses the top margin for top gravity and the bottom
     * margin for bottom gravity, so the toolbar sits 40 dp from the top or 16 dp from the bottom.
     */
    private void placeToolbar() {
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                (toolbarAtTop ? Gravity.TOP : Gravity.BOTTOM) | Gravity.CENTER_HORIZONTAL);
        p.topMargin = dp(40);
        p.bottomMargin = dp(16);
        toolbarScroll.setLayoutParams(p);
    }

    /**
     * Returns the selected control, or null after a toast asking the user to tap one; each caller
     * stops on null.
     */
    private ControlsLayout.Control selectedOrToast() {
        ControlsLayout.Control c = controls.getSelected();
        if (c == null) {
            Toast.makeText(activity, "Tap a control first", Toast.LENGTH_SHORT).show();
        }
        return c;
    }

    private void resize(float factor) {
        ControlsLayout.Control c = selectedOrToast();
        if (c == null) {
            return;
        }
        // Size stays between 0.3 and 4; a scale of 3.8 grown by 1.1 would be 4.18 and is held at
        // 4.
        c.scale = ControlsLayout.clamp(c.scale * factor, 0.3f, 4f);
        controls.invalidate();
        updateToolbar();
    }

    private void toggleHidden() {
        ControlsLayout.Control c = selectedOrToast();
        if (c == null) {
            return;
        }
        // An added button leaves the layout's list entirely and the selection is cleared, so it
        // cannot stay selected after removal.
        if (c.added) {
            /* Added buttons are removed rather than hidden. */
            controls.getLayout().controls.remove(c);
            controls.select(null);
            controls.invalidate();
            return;
        }
        c.hidden = !c.hidden;
        controls.invalidate();
        updateToolbar();
    }

    private void pickAction() {
        ControlsLayout.Control c = selectedOrToast();
        if (c == null) {
            return;
        }
        // Only plain buttons take an action code; sticks and the D-pad get a toast explaining why.
        if (c.isJoystick() || c.isDpad()) {
            /* Sticks and the D-pad have no action to choose. */
            Toast.makeText(activity, c.isDpad()
                    ? "The menu arrows are the D-pad; there is no action to choose"
                    : "A stick has no action to choose", Toast.LENGTH_SHORT).show();
            return;
        }
        // The chosen code goes to the control captured here, even if the selection changes while
        // the dialog is open.
        chooseAction("What should this button do?", code -> {
            c.setCode(code);
            controls.invalidate();
            updateToolbar();
        });
    }

    private void addButton() {
        ControlsLayout layout = controls.getLayout();
        if (layout == null) {
            return;
        }
        chooseAction("Add a button for", code -> {
            // The new button is selected at once so the next toolbar actions, such as resize,
            // apply to it.
            controls.select(layout.addButton(code));
            controls.invalidate();
            Toast.makeText(activity, "Added; drag it where you want it",
                    Toast.LENGTH_SHORT).show();
        });
    }

    private void chooseAction(String title, OnAction action) {
        String[] names = new String[ControlsLayout.ACTIONS.length];
        for (int i = 0; i < names.length; i++) {
            ControlsLayout.Action a = ControlsLayout.ACTIONS[i];
            // Actions whose code starts with "K" show only their name; the others also show their
            // code in brackets.
            names[i] = a.code.startsWith("K") ? a.name : a.name + "  (" + a.code + ")";
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(names, (dialog, which) -> action.chosen(ControlsLayout.ACTIONS[which].code))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void opacity(float delta) {
        ControlsLayout layout = controls.getLayout();
        if (layout == null) {
            return;
        }
        // The sum is rounded to tenths before clamping, keeping opacity on a 0.1 grid: 1.0 plus
        // 0.1 gives 1.1 and is held at 1, and 0.1 minus 0.1 gives 0 and is held at 0.1.
        layout.opacity = ControlsLayout.clamp(
                Math.round((layout.opacity + delta) * 10) / 10f, 0.1f, 1f);
        controls.invalidate();
        updateToolbar();
    }

    private void look(float factor) {
        ControlsLayout layout = controls.getLayout();
        if (layout == null) {
            return;
        }
        // Look changes by a factor of 1.15 within 0.02 to 2; it goes through applyLook rather than
        // a plain redraw.
        layout.look = ControlsLayout.clamp(layout.look * factor, 0.02f, 2f);
        controls.applyLook();
        updateToolbar();
    }

    /**
     * Look is shown relative to DEFAULT_LOOK: one press of plus from the default gives 1.15 times
     * it and shows "look 115%".
     */
    private void updateToolbar() {
        if (sizeLabel == null) {
            return;
        }
        ControlsLayout.Control c = controls.getSelected();
        sizeLabel.setText(c == null ? "size" : Math.round(c.scale * 100) + "%");
        // An added button can be removed, a hidden one shown, any other hidden.
        hideButton.setText(c != null && c.added ? "Remove"
                : c != null && c.hidden ? "Show" : "Hide");
        actionButton.setText(c == null ? "Action"
                : c.isJoystick() ? "Stick"
                : c.isDpad() ? "Arrows" : ControlsLayout.actionName(c.code));
        ControlsLayout layout = controls.getLayout();
        opacityLabel.setText(layout == null ? "" : Math.round(layout.opacity * 100) + "%");
        lookLabel.setText(layout == null ? "" : "look " + Math.round(
                layout.look / ControlsLayout.DEFAULT_LOOK * 100) + "%");
    }

    /**
     * Each button gets its own GradientDrawable, so recolouring Done leaves the others unchanged.
     */
    private TextView button(String text, View.OnClickListener listener) {
        TextView b = new TextView(activity);
        b.setText(text);
        b.setTextColor(0xFFFFFFFF);
        b.setTextSize(15);
        b.setSingleLine(true);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(14), dp(8), dp(14), dp(8));
        b.setMinWidth(dp(44));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF33363F);
        bg.setCornerRadius(dp(10));
        b.setBackground(bg);
        b.setOnClickListener(listener);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(dp(3), 0, dp(3), 0);
        b.setLayoutParams(p);
        return b;
    }

    /**
     * A fixed width keeps the row from shifting as the label's text changes length.
     */
    private TextView label(String text, int widthDp) {
        TextView t = new TextView(activity);
        t.setText(text);
        t.setTextColor(0xCCFFFFFF);
        t.setTextSize(14);
        t.setSingleLine(true);
        t.setGravity(Gravity.CENTER);
        t.setLayoutParams(new LinearLayout.LayoutParams(
                dp(widthDp), LinearLayout.LayoutParams.WRAP_CONTENT));
        return t;
    }

    /**
     * A 10 dp spacer that separates groups of buttons within a row.
     */
    private View gap() {
        View v = new View(activity);
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(10), 1));
        return v;
    }

    private int dp(float dp) {
        return Math.round(dp * density);
    }

    /**
     * Receives the action code picked in chooseAction's dialog.
     */
    private interface OnAction {
        void chosen(String code);
    }
}
