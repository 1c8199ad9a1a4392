/*
 * Restyles one profile tile when it gains or loses focus or is touched. Each state change rebuilds
 * the avatar's rounded background and stroke and animates the root's scale. It also sets the
 * avatar's elevation and shadow tint and recolors the label. The accent color comes from the
 * session's primary color and is read once in the constructor. The constructor applies the
 * unfocused look immediately.
 */
package com.dorvera.tv.ui.profiles;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvera.tv.utils.SessionManager;

public final class ProfileGlowListener implements View.OnFocusChangeListener, View.OnTouchListener {

    private final View root;
    private final ImageView avatar;
    private final TextView label;
    private final float density;
    private final int accent;

    public ProfileGlowListener(View root, ImageView avatar, TextView label) {
        this.root = root;
        this.avatar = avatar;
        this.label = label;
        Resources resources = root.getResources();
        density = resources.getDisplayMetrics().density;
        int color;
        // Any exception, such as an unparseable primary-color string, falls back to the fixed
        // default accent.
        try {
            SessionManager sessionManager = new SessionManager(root.getContext());
            color = Color.parseColor(sessionManager.getPrimaryColor());
        } catch (Exception exception) {
            color = Color.parseColor("#2563EB");
        }
        accent = color;
        // Styles the tile as unfocused before any focus or touch event arrives.
        applyState(false);
    }

    private void applyState(boolean focused) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(18f * density);
        background.setColor(Color.parseColor("#141B26"));
        // The int cast truncates: at density 1.5 the focused stroke is 4 px and the unfocused one
        // 1 px.
        int strokeWidth = focused ? (int) (3 * density) : (int) (1 * density);
        int strokeColor = focused ? accent : Color.parseColor("#1A2231");
        background.setStroke(strokeWidth, strokeColor);
        avatar.setBackground(background);
        // Clipping to the outline taken from the rounded background keeps the avatar image inside
        // the 18dp corners.
        avatar.setClipToOutline(true);

        // Scales the whole tile to 1.06 over 120 ms when focused, back to 1.0 otherwise; a new
        // animation replaces any running one.
        root.animate().scaleX(focused ? 1.06f : 1.0f).scaleY(focused ? 1.06f : 1.0f).setDuration(120).start();
        float elevation = focused ? 12f * density : 0f;
        float translationZ = focused ? 6f * density : 0f;
        avatar.setElevation(elevation);
        avatar.setTranslationZ(translationZ);

        // The outline shadow color setters exist only from API 28 (P); older devices keep the
        // default shadow color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            avatar.setOutlineAmbientShadowColor(accent);
            avatar.setOutlineSpotShadowColor(accent);
        }

        label.setTextColor(focused ? Color.WHITE : Color.parseColor("#C6CEDC"));
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        applyState(hasFocus);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                applyState(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release or cancel the look follows real focus, so a tile that took focus from
                // the tap stays highlighted.
                applyState(v.hasFocus());
                break;
        }
        // Returning false leaves the event unconsumed, so the view's own click and focus handling
        // still run.
        return false;
    }
}
