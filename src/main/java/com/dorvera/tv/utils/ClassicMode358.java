/*
 * Adapts activities to a "classic" UI style that is read by reflection from SessionManager. In
 * that style it locks screens to sensor landscape and hides the home navigation bars. It also
 * turns the account screen's single vertical column into two side-by-side columns with focusable
 * rows. tuneHome, tuneAccount and onResumed check isClassic first, so they leave the layout alone
 * when the style is anything else or cannot be read. Views are found by resource name at run time,
 * and each lookup result is null-checked before use.
 */
package com.dorvera.tv.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;

public final class ClassicMode358 {
    /**
     * Cached after the first lookup so later calls skip Class.forName; only the SessionManager
     * instance is created anew on each call.
     */
    private static Constructor<?> sessionConstructor;
    private static Method uiStyleMethod;

    // Reads the UI style from SessionManager via reflection.
    public static boolean isClassic(Context context) {
        try {
            if (sessionConstructor == null) {
                Class<?> cls = Class.forName("com.dorvera.tv.utils.SessionManager");
                sessionConstructor = cls.getConstructor(Context.class);
                uiStyleMethod = cls.getMethod("getUiStyle");
            }

            // A new SessionManager is built on every call, so a style change is seen immediately
            // without any cache to clear.
            Object sessionManager = sessionConstructor.newInstance(context.getApplicationContext());
            return "classic".equals(uiStyleMethod.invoke(sessionManager));
        } catch (Exception ignored) {
            // Any reflection or invocation failure counts as non-classic, so an unreadable style
            // turns the classic layout off instead of throwing.
            return false;
        }
    }

    /**
     * Picks sensor landscape in classic mode and the caller's fallback otherwise; the request is
     * only issued when it differs from the current one, so repeated calls do not re-request the
     * same orientation.
     */
    public static void orientation(Activity activity, int fallbackOrientation) {
        int targetOrientation = isClassic(activity)
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : fallbackOrientation;
        if (activity.getRequestedOrientation() != targetOrientation) {
            activity.setRequestedOrientation(targetOrientation);
        }
    }

    /**
     * Outside classic mode nothing changes, so the activity keeps whatever orientation it
     * requested itself.
     */
    public static void onResumed(Activity activity) {
        if (isClassic(activity)) {
            orientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    /**
     * Recreating lets the next onCreate apply the new style; a finishing or destroyed activity is
     * skipped because it will not be shown again.
     */
    public static void styleChanged(Activity activity) {
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            activity.recreate();
        }
    }

    /**
     * Converts dp to pixels with rounding: 46 dp at density 2.0 gives 92 px, and at 1.5 gives 69
     * px.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Resolves the id by name in the app package at run time, so callers must handle a null view
     * when the current layout has no such id.
     */
    private static View id(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        return activity.findViewById(id);
    }

    /**
     * Does nothing for a null view or for one without layout params.
     */
    private static void height(View view, int value) {
        if (view == null) {
            return;
        }

        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            params.height = value;
            view.setLayoutParams(params);
        }
    }

    /**
     * Only the home activity whose class name matches exactly is changed; any other activity,
     * subclasses included, returns early.
     */
    public static void tuneHome(Activity activity) {
        if (!isClassic(activity)
                || !activity.getClass().getName().equals("com.dorvera.tv.ui.home.MainActivity")) {
            return;
        }

        View oldNav = id(activity, "tvNavBar");
        if (oldNav != null) {
            oldNav.setVisibility(View.GONE);
        }

        View bottomNav = id(activity, "bottomNav");
        if (bottomNav != null) {
            bottomNav.setVisibility(View.GONE);
        }

        View contentFrame = id(activity, "contentFrame");
        if (contentFrame != null) {
            contentFrame.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Acts only when the account content is a ScrollView. It first fixes the surrounding chrome
     * (landscape, a 46 dp top bar, a visible back button, matching top padding) and then
     * rearranges the content once.
     */
    public static void tuneAccount(Activity activity, View root) {
        if (!isClassic(activity) || !(root instanceof ScrollView)) {
            return;
        }

        orientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        int top = dp(activity, 46);

        View bottomNav = id(activity, "bottomNav");
        if (bottomNav != null) {
            bottomNav.setVisibility(View.GONE);
        }

        View oldNav = id(activity, "tvNavBar");
        if (oldNav != null) {
            oldNav.setVisibility(View.VISIBLE);
            // The old bar gets the same 46 dp height used as the content's top padding, so the
            // content starts right below it.
            height(oldNav, top);
        }

        View back = id(activity, "btnBackDetail");
        if (back != null) {
            back.setVisibility(View.VISIBLE);
            // Focusable so D-pad navigation can reach the back button.
            back.setFocusable(true);
        }

        View contentFrame = id(activity, "contentFrame");
        if (contentFrame != null) {
            contentFrame.setPadding(0, top, 0, 0);
        }

        // The tag marks an already rearranged layout.
        ScrollView scroll = (ScrollView) root;
        // The layout is only rearranged when the scroll view holds exactly one LinearLayout; any
        // other shape is left as it is.
        if ("classic358-account".equals(scroll.getTag())
                || scroll.getChildCount() != 1
                || !(scroll.getChildAt(0) instanceof LinearLayout)) {
            return;
        }

        scroll.setTag("classic358-account");
        scroll.setFillViewport(true);

        LinearLayout column = (LinearLayout) scroll.getChildAt(0);
        // The children are captured before removeAllViews detaches them, because each child can
        // only be added to identity or controls once it has no parent.
        ArrayList<View> originalChildren = new ArrayList<>();
        for (int i = 0; i < column.getChildCount(); i++) {
            originalChildren.add(column.getChildAt(i));
        }

        column.removeAllViews();
        // The former vertical column becomes a horizontal row that holds the two new columns;
        // baseline alignment is off so the columns are not shifted to line up text baselines.
        column.setOrientation(LinearLayout.HORIZONTAL);
        column.setBaselineAligned(false);
        column.setPadding(dp(activity, 16), dp(activity, 12), dp(activity, 16), dp(activity, 20));

        LinearLayout identity = new LinearLayout(activity);
        LinearLayout controls = new LinearLayout(activity);
        identity.setOrientation(LinearLayout.VERTICAL);
        controls.setOrientation(LinearLayout.VERTICAL);
        identity.setTag("classic358-account-identity");
        controls.setTag("classic358-account-controls");

        // Zero widths with weights 0.39 and 0.61 split the row width left after the 18 dp gap,
        // roughly 39% for identity and 61% for controls.
        LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.39f);
        leftParams.setMarginEnd(dp(activity, 18));
        column.addView(identity, leftParams);
        column.addView(controls, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.61f));

        // The first three children form the identity column, the rest the controls.
        for (int i = 0; i < originalChildren.size(); i++) {
            View child = originalChildren.get(i);
            if (i < 3) {
                identity.addView(child);
                // A first child that is a TextView is enlarged to 20 sp and given a 12 dp bottom
                // gap; its params came from the original LinearLayout, so the cast holds.
                if (i == 0 && child instanceof TextView) {
                    ((TextView) child).setTextSize(20f);
                    LinearLayout.LayoutParams params =
                            (LinearLayout.LayoutParams) child.getLayoutParams();
                    params.topMargin = 0;
                    params.bottomMargin = dp(activity, 12);
                    child.setLayoutParams(params);
                }
            } else {
                controls.addView(child);
            }
        }

        // Only the controls column is passed through focusRows; the identity column is left as it
        // was.
        focusRows(activity, controls);
    }

    /**
     * Walks the tree depth first. A clickable view becomes a focusable row at least 48 dp tall,
     * and its children are not visited; a non-clickable group is searched further.
     */
    private static void focusRows(Context context, View view) {
        if (view.isClickable()) {
            view.setFocusable(true);
            view.setMinimumHeight(dp(context, 48));
            // On focus a rounded, outlined drawable is set; on blur bg_account_card_m is restored
            // if it exists, otherwise the focus background stays.
            view.setOnFocusChangeListener((focusedView, hasFocus) -> {
                if (hasFocus) {
                    GradientDrawable drawable = new GradientDrawable();
                    drawable.setColor(Color.rgb(24, 35, 53));
                    drawable.setCornerRadius(dp(context, 12));
                    drawable.setStroke(dp(context, 2), Color.rgb(86, 190, 255));
                    focusedView.setBackground(drawable);
                } else {
                    int res = context.getResources().getIdentifier(
                            "bg_account_card_m", "drawable", context.getPackageName());
                    if (res != 0) {
                        focusedView.setBackgroundResource(res);
                    }
                }
            });
            return;
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                focusRows(context, group.getChildAt(i));
            }
        }
    }
}
