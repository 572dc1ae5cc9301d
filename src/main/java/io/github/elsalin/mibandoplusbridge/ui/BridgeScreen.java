/*
 * Builds an activity's screen in code, on one vertical column that sits inside a scroll view.
 * attach() must run first: it creates the column, sets it as the activity's content and returns
 * the only instance. section() then adds a heading and a card block to that column, and the other
 * public methods add text, chips or buttons to whatever column they are given. Sizes are given in
 * dp and sp and turned into pixels for the device's density, and all colours come from app
 * resources.
 */
package io.github.elsalin.mibandoplusbridge.ui;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import io.github.elsalin.mibandoplusbridge.R;

/** Builds the app's plain screens in code: a title bar, then sections of text, chips and buttons. */
public final class BridgeScreen {
    /**
     * The tone picks the chip's colour pair in setChip; anything that is not POSITIVE is drawn
     * with the neutral colours.
     */
    public enum Tone { NEUTRAL, POSITIVE }

    private final Activity activity;
    /**
     * The outer column that attach() fills first and section() appends to, so sections appear in
     * the order they are requested.
     */
    private final LinearLayout root;

    /**
     * Private, so an instance exists only through attach(), which has already built the column and
     * made it the activity's content.
     */
    private BridgeScreen(Activity activity, LinearLayout root) {
        this.activity = activity;
        this.root = root;
    }

    /** Sets the activity's content to a scrolling column headed by the title, with a back button if asked. */
    public static BridgeScreen attach(Activity activity, String title, boolean back) {
        // The column gets its children before it is placed in the scroll view, so the back button
        // and heading are already at the top when the screen is shown.
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // At a density of 2.75, 16 dp becomes round(44.0) = 44 pixels, used on all four sides.
        int pad = dp(activity, 16);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(activity.getColor(R.color.surface));
        BridgeScreen screen = new BridgeScreen(activity, root);
        // The back button is added before the heading, so it sits above the title; clicking it
        // finishes the activity.
        if (back) screen.outlined(root, "返回", activity::finish);
        TextView heading = screen.text(root, title, 22, R.color.on_surface);
        heading.setPadding(0, 0, 0, pad);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(root);
        activity.setContentView(scroll);
        return screen;
    }

    /** Adds a card-coloured block headed by its name and returns the block to fill. */
    public LinearLayout section(String name) {
        // The heading goes on the outer column, not inside the block, so it reads as a label above
        // the card.
        text(root, name, 14, R.color.primary).setPadding(0, dp(activity, 12), 0, dp(activity, 4));
        LinearLayout block = new LinearLayout(activity);
        block.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(activity, 12);
        block.setPadding(pad, pad, pad, pad);
        block.setBackgroundColor(activity.getColor(R.color.surface_container_low));
        // Each block is added to the outer column, never nested inside an earlier block.
        root.addView(block);
        return block;
    }

    public TextView title(LinearLayout parent, String text) {
        return text(parent, text, 18, R.color.on_surface);
    }

    public TextView caption(LinearLayout parent, String text) {
        return text(parent, text, 12, R.color.on_surface_variant);
    }

    public TextView bodyText(LinearLayout parent, String text) {
        return text(parent, text, 14, R.color.on_surface);
    }

    public TextView chip(LinearLayout parent, String text, Tone tone) {
        TextView chip = text(parent, text, 12, R.color.on_surface);
        // A vertical LinearLayout gives added children full width by default, so wrap_content
        // keeps the chip only as wide as its text.
        chip.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        chip.setPadding(dp(activity, 10), dp(activity, 4), dp(activity, 10), dp(activity, 4));
        setChip(chip, text, tone);
        return chip;
    }

    /** Positive chips use the primary container colour, neutral ones the surface variant. */
    public void setChip(TextView chip, String text, Tone tone) {
        boolean positive = tone == Tone.POSITIVE;
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dp(activity, 8));
        shape.setColor(activity.getColor(positive ? R.color.primary_container : R.color.surface_variant));
        chip.setBackground(shape);
        chip.setTextColor(activity.getColor(positive ? R.color.on_primary_container : R.color.on_surface_variant));
        chip.setText(text);
    }

    public MaterialButton filled(LinearLayout parent, String text, Runnable action) {
        MaterialButton button = new MaterialButton(activity);
        button.setBackgroundTintList(ColorStateList.valueOf(activity.getColor(R.color.primary)));
        button.setTextColor(activity.getColor(R.color.on_primary));
        return add(parent, button, text, action);
    }

    public MaterialButton outlined(LinearLayout parent, String text, Runnable action) {
        // The outlined look comes from the Material style attribute passed to the constructor, not
        // from colours set afterwards.
        MaterialButton button = new MaterialButton(activity, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button.setTextColor(activity.getColor(R.color.primary));
        button.setStrokeColor(ColorStateList.valueOf(activity.getColor(R.color.outline)));
        return add(parent, button, text, action);
    }

    private MaterialButton add(LinearLayout parent, MaterialButton button, String text, Runnable action) {
        button.setText(text);
        // The action runs on every click, and the button keeps a reference to it for as long as it
        // is shown.
        button.setOnClickListener(view -> action.run());
        // Buttons are as wide as their parent and as tall as their text.
        parent.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    private TextView text(LinearLayout parent, String text, int sp, int color) {
        TextView view = new TextView(activity);
        view.setText(text);
        // Sizes in sp follow the user's font-size setting as well as screen density.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(activity.getColor(color));
        parent.addView(view);
        return view;
    }

    private static int dp(Activity activity, int value) {
        // Rounds to the nearest pixel, so small values such as 4 dp at density 1.5 (6.0) still
        // give a whole number of pixels.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
