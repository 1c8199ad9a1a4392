/*
 * Restyles the home screen's classic or modern buttons on the main thread, using a Style taken
 * from a remote config JSON in shared preferences, then a per-mode cache, then built-in defaults.
 * apply attaches one Decor per window decor view and keeps it as a view tag. Decor turns global
 * layout passes, focus changes and config_json edits into a single posted refresh. Each refresh
 * finds buttons by resource name, snapshots each button's subtree before its first repaint, then
 * sets backgrounds, text colors and tints, and restores the snapshot of any view it no longer
 * decorates. paused stops the listeners and resets focus scaling, and detaching the root releases
 * the Decor for good.
 */
package com.dorvera.tv.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * Decorates the home screen buttons with the configured button appearance.
 *
 * Classic and Modern each have their own settings, read from the remote
 * config and cached per mode. Views that leave the decorated set get their
 * original appearance restored.
 */
public final class ClassicButtons358 {

    /**
     * All view work runs through this main-looper handler: apply and paused repost themselves here
     * when called from another thread, and refreshes and focus updates are posted here.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Keys for View.setTag(int, Object): the Decor on the decor view, the style signature a button
     * was last painted with, and the Snapshot of a view's look before styling.
     */
    private static final int ROOT_TAG = 2117435649;
    private static final int STYLE_TAG = 2117435650;
    private static final int SNAPSHOT_TAG = 2117435651;

    /**
     * Resource entry names looked up with getIdentifier in classic mode. A name with no id, or
     * whose view is missing or hidden, is skipped, so one list covers both the phone and TV
     * layouts.
     */
    private static final String[] CLASSIC = {
            "homeClassicLive", "homeClassicMovies", "homeClassicSeries", "homeClassicAccount", "homeClassicSync",
            "tvClassicBtnLive", "tvClassicBtnMovies", "tvClassicBtnSeries", "tvClassicBtnSearch", "tvClassicBtnAccount",
            "tvClassicBtnSync"
    };
    /**
     * Modern mode names. tvBtnPlay and tvBtnInfo get filled action styling, and only inside
     * tvHeroContainer; every other name here is a navigation tab drawn with an outline-only
     * background.
     */
    private static final String[] MODERN = {
            "tabHome", "tabLiveTV", "tabMovies", "tabSeries", "tabAccount",
            "tvTabHome", "tvTabLive", "tvTabMovies", "tvTabSeries", "tvTabSearch", "tvTabSync", "tvTabAccount",
            "btnRefresh", "tvBtnPlay", "tvBtnInfo"
    };
    /**
     * State sets shared by the StateListDrawables and ColorStateLists below. The first matching
     * set wins, so pressed beats focused, which beats selected; disabled comes next and the empty
     * set is the catch-all. Indices 0 to 2 count as highlighted, and the color arrays in refresh
     * follow the same five positions.
     */
    private static final int[][] STATES = {
            new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed},
            new int[]{android.R.attr.state_enabled, android.R.attr.state_focused},
            new int[]{android.R.attr.state_enabled, android.R.attr.state_selected},
            new int[]{-android.R.attr.state_enabled},
            new int[0]
    };

    private ClassicButtons358() {}

    /**
     * Immutable appearance for one mode. signature joins every field, so Styles with equal fields
     * get equal signatures; refresh prefixes it with the mode to decide whether painted views need
     * repainting.
     */
    private static final class Style {
        final int accent;
        final int background;
        final int text;
        final String shape;
        final String effect;
        final boolean enabled;
        final boolean navigationEnabled;
        final boolean borders;
        final String signature;

        Style(int accent, int background, int text, String shape, String effect,
              boolean enabled, boolean navigationEnabled, boolean borders) {
            this.accent = accent;
            this.background = background;
            this.text = text;
            this.shape = shape;
            this.effect = effect;
            this.enabled = enabled;
            this.navigationEnabled = navigationEnabled;
            this.borders = borders;
            signature = Integer.toHexString(accent) + '/' + Integer.toHexString(background) + '/' +
                    Integer.toHexString(text) + '/' + shape + '/' + effect + '/' + enabled + '/' +
                    navigationEnabled + '/' + borders;
        }

        /**
         * Writes the same keys parse reads, with colors as #rrggbb (hex drops alpha). This lets
         * read's cache fallback parse the stored string again.
         */
        JSONObject json() throws Exception {
            return new JSONObject()
                    .put("accent", hex(accent))
                    .put("background", hex(background))
                    .put("text", hex(text))
                    .put("shape", shape)
                    .put("effect", effect)
                    .put("enabled", enabled)
                    .put("navigationEnabled", navigationEnabled)
                    .put("borders", borders);
        }
    }

    /**
     * Attaches (or resumes) the button decorator on MainActivity / TvMainActivity.
     */
    public static void apply(Activity activity) {
        if (activity == null) return;
        // Off the main thread the call is reposted and returns at once, so the decorator attaches
        // later, not before apply returns.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(() -> apply(activity));
            return;
        }
        // Only the two home Activities are decorated; other screens keep their own controls.
        String host = activity.getClass().getName();
        if (!("com.dorvera.tv.ui.home.MainActivity".equals(host) ||
                "com.dorvera.tv.ui.tv.TvMainActivity".equals(host))) {
            return;
        }
        // Repeated apply calls on the same window reuse the tagged Decor, and release clears the
        // tag so the next apply builds a new one. Setting running and calling watch resume a Decor
        // that paused stopped.
        View root = activity.getWindow().getDecorView();
        Object tag = root.getTag(ROOT_TAG);
        Decor decor = tag instanceof Decor ? (Decor) tag : new Decor(activity, root);
        root.setTag(ROOT_TAG, decor);
        decor.running = true;
        decor.watch();
        decor.schedule();
    }

    public static void paused(Activity activity) {
        // Only pauses a Decor that apply attached. The tag and snapshots stay in place so a later
        // apply can resume.
        if (activity == null) return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(() -> paused(activity));
            return;
        }
        Object tag = activity.getWindow().getDecorView().getTag(ROOT_TAG);
        if (tag instanceof Decor) ((Decor) tag).pause();
    }

    /* True when SessionManager reports the classic UI style. */
    private static boolean classic(Context context) {
        // A new manager is built with the application context on every call. Any failure counts as
        // modern, and so does a result that is not the String "classic". refresh calls this each
        // time, so a style switch is picked up on the next pass.
        try {
            Class<?> type = Class.forName("com.dorvera.tv.utils.SessionManager");
            Method getUiStyle = type.getMethod("getUiStyle");
            Object manager = type.getConstructor(Context.class).newInstance(context.getApplicationContext());
            Object uiStyle = getUiStyle.invoke(manager);
            return "classic".equals(uiStyle);
        } catch (Exception ignored) {
            return false;
        }
    }

    private static int currentTab(Activity activity) {
        // Walks up the class chain to read a private currentTab field. It returns -1 when no class
        // declares it, the value is not an Integer, or the read fails; callers treat -1 as "leave
        // selection alone".
        Class<?> type = activity.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField("currentTab");
                field.setAccessible(true);
                Object value = field.get(activity);
                return value instanceof Integer ? (Integer) value : -1;
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            } catch (Exception ignored) {
                return -1;
            }
        }
        return -1;
    }

    private static int tab(String name) {
        // Maps phone and TV tab names to shared indices 0 to 4; for example tabLiveTV and
        // tvTabLive both give 1. Search, sync and other names give -1 and are never passed to
        // setSelected.
        if (name.equals("tabHome") || name.equals("tvTabHome")) return 0;
        if (name.equals("tabLiveTV") || name.equals("tvTabLive")) return 1;
        if (name.equals("tabMovies") || name.equals("tvTabMovies")) return 2;
        if (name.equals("tabSeries") || name.equals("tvTabSeries")) return 3;
        if (name.equals("tabAccount") || name.equals("tvTabAccount")) return 4;
        return -1;
    }

    private static String hex(int color) {
        // Masks off alpha before formatting, so 0xff5b8cff becomes "#5b8cff". Stored colors are
        // always six lowercase hex digits.
        return String.format(Locale.US, "#%06x", color & 0x00ffffff);
    }

    private static int color(JSONObject object, String key) throws Exception {
        // Accepts only a String of # plus exactly six hex digits. A missing key, a number, "#fff"
        // or an eight-digit value throws, which makes parse reject the whole object; parseColor
        // then gives an opaque color.
        Object value = object.opt(key);
        String text = value instanceof String ? (String) value : "";
        if (!text.matches("#[0-9a-fA-F]{6}")) throw new IllegalArgumentException("Invalid appearance color");
        return Color.parseColor(text);
    }

    private static boolean flag(JSONObject object, String key, boolean fallback) throws Exception {
        // A missing key gives the fallback, but a present non-Boolean value, such as the string
        // "true", throws instead.
        if (!object.has(key)) return fallback;
        Object value = object.get(key);
        if (!(value instanceof Boolean)) throw new IllegalArgumentException("Invalid appearance switch");
        return (Boolean) value;
    }

    private static Style parse(JSONObject object, boolean defaultNavigation) throws Exception {
        // Each check throws rather than repairs, so one bad field sends read to the cache or the
        // defaults for the whole mode. When navigationEnabled is absent it defaults to true in
        // classic mode and false in modern mode.
        if (object == null) throw new IllegalArgumentException("Missing appearance");
        int accent = color(object, "accent");
        int background = color(object, "background");
        int text = color(object, "text");
        String shape = object.getString("shape");
        String effect = object.getString("effect");
        if (!(shape.equals("rounded") || shape.equals("pill") || shape.equals("square"))) {
            throw new IllegalArgumentException("Invalid shape");
        }
        if (!(effect.equals("glow") || effect.equals("outline") || effect.equals("flat") || effect.equals("none"))) {
            throw new IllegalArgumentException("Invalid effect");
        }
        return new Style(accent, background, text, shape, effect,
                flag(object, "enabled", true),
                flag(object, "navigationEnabled", defaultNavigation),
                flag(object, "borders", true));
    }

    /* Resolve the Style for the selected mode. A valid remote config entry is
     * cached per mode; otherwise that mode's cache is used, then the defaults.
     */
    private static Style read(Context context, boolean selectedClassic) {
        // modeKey chooses both the remote entry and the cache key, so the classic and modern
        // caches never overwrite each other.
        String modeKey = selectedClassic ? "classicButtons" : "modernButtons";
        SharedPreferences cache = context.getSharedPreferences("button_appearance358", Context.MODE_PRIVATE);
        try {
            SharedPreferences pre = context.getSharedPreferences("panel_preload", Context.MODE_PRIVATE);
            // Malformed config_json throws here, and a missing remote_config or mode entry makes
            // parse(null) throw; both cases fall into the catch below.
            JSONObject root = new JSONObject(pre.getString("config_json", "{}"));
            JSONObject remote = root.optJSONObject("remote_config");
            Style current = parse(remote == null ? null : remote.optJSONObject(modeKey), selectedClassic);
            // The cache holds the normalized json form and is rewritten only when that form
            // changes, so a refresh does not write preferences each time.
            String signature = current.json().toString();
            if (!signature.equals(cache.getString(modeKey, ""))) cache.edit().putString(modeKey, signature).apply();
            return current;
        } catch (Exception ignored) {}
        // An empty or corrupt cache string fails to parse and drops to the defaults: blue accent
        // for classic or red for modern, dark fill, white text, rounded shape, glow and borders,
        // with navigation on only in classic mode.
        try {
            return parse(new JSONObject(cache.getString(modeKey, "")), selectedClassic);
        } catch (Exception ignored) {
            return new Style(Color.parseColor(selectedClassic ? "#5b8cff" : "#ef4444"),
                    Color.parseColor("#142338"), Color.WHITE, "rounded", "glow", true, selectedClassic, true);
        }
    }

    private static int dp(Context context, float value) {
        // Rounds to whole pixels and never returns less than 1, so a 1dp stroke always draws. For
        // example, 2.5dp at density 1.5 gives round(3.75) = 4.
        return Math.max(1, Math.round(value * context.getResources().getDisplayMetrics().density));
    }

    private static int blend(int base, int accent, float amount) {
        // Mixes each channel linearly and returns an opaque color; amount 0 gives base and 1 gives
        // accent. For example, a red channel of 20 blended with 255 at 0.33 gives round(13.4 +
        // 84.15) = 98.
        return Color.rgb(
                Math.round(Color.red(base) * (1f - amount) + Color.red(accent) * amount),
                Math.round(Color.green(base) * (1f - amount) + Color.green(accent) * amount),
                Math.round(Color.blue(base) * (1f - amount) + Color.blue(accent) * amount));
    }

    private static int alpha(int color, int alpha) {
        // Replaces the alpha byte and keeps the RGB bits. For example, alpha 90 is about 35%
        // opacity.
        return (alpha << 24) | (color & 0x00ffffff);
    }

    private static GradientDrawable drawable(Context context, Style style, boolean focused, boolean selected) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        // Pill uses a 999dp radius, far more than any button's half-height, so the ends come out
        // round; square uses 3dp and rounded uses 16dp.
        shape.setCornerRadius(dp(context, style.shape.equals("pill") ? 999 : style.shape.equals("square") ? 3 : 16));
        int fill = style.background;
        // Outline keeps the plain fill even when focused, so only its stroke shows focus.
        // Otherwise the accent share is 0.48 for the pressed state (selected is true only for
        // index 0), 0.33 for glow and 0.22 for flat or none.
        if (focused && !style.effect.equals("outline")) {
            fill = blend(style.background, style.accent, selected ? 0.48f : style.effect.equals("glow") ? 0.33f : 0.22f);
        }
        shape.setColor(fill);
        // An unfocused border is a faint accent: alpha 35 for flat, 90 otherwise. With borders
        // off, the stroke width is 0 and the color transparent.
        int stroke = focused ? style.accent : alpha(style.accent, style.effect.equals("flat") ? 35 : 90);
        shape.setStroke(style.borders ? dp(context, focused ? 2.5f : 1f) : 0,
                style.borders ? stroke : Color.TRANSPARENT);
        return shape;
    }

    private static Drawable background(Context context, Style style) {
        StateListDrawable states = new StateListDrawable();
        // Effect none gets no fade and, below, no ripple wrapper.
        if (!style.effect.equals("none")) {
            states.setEnterFadeDuration(90);
            states.setExitFadeDuration(90);
        }
        for (int index = 0; index < STATES.length; index++) {
            // Indices 0 to 2 (pressed, focused, selected) are drawn highlighted, and index 0 gets
            // the strongest blend.
            states.addState(STATES[index], drawable(context, style, index < 3, index == 0));
        }
        if (style.effect.equals("none")) return states;
        // The ripple uses a translucent accent, and an unfocused shape serves as its mask, so the
        // ripple stays within the button's corners.
        return new RippleDrawable(ColorStateList.valueOf(alpha(style.accent, 70)), states,
                drawable(context, style, false, false));
    }

    private static Drawable navigationBackground(Context context, Style style) {
        // Tabs get a transparent fill in every state. Only pressed and focused (index < 2) draw an
        // accent stroke, so a selected but unfocused tab is marked only by text color and
        // indicators.
        StateListDrawable states = new StateListDrawable();
        for (int index = 0; index < STATES.length; index++) {
            GradientDrawable shape = drawable(context, style, false, false);
            shape.setColor(Color.TRANSPARENT);
            shape.setStroke(style.borders ? dp(context, 2.5f) : 0,
                    style.borders && index < 2 ? style.accent : Color.TRANSPARENT);
            states.addState(STATES[index], shape);
        }
        return states;
    }

    private static void children(View view, ColorStateList color, int depth) {
        // Stops below depth 3, the same limit Snapshot.capture uses, so everything recolored here
        // was recorded. Children copy the parent's drawable state, so the ColorStateList follows
        // the button's focus and press.
        if (depth > 3) return;
        if (depth > 0) view.setDuplicateParentStateEnabled(true);
        // The inequality is an identity check. refresh reuses the same ColorStateList object while
        // its identity is unchanged, so repeat passes skip the setter.
        if (view instanceof TextView && ((TextView) view).getTextColors() != color) {
            ((TextView) view).setTextColor(color);
        }
        if (view instanceof ImageView) {
            String name = "";
            try {
                name = view.getResources().getResourceEntryName(view.getId()).toLowerCase(Locale.ROOT);
            } catch (Exception ignored) {}
            // ImageViews whose id entry name contains avatar, profile or logo keep their colors. A
            // view with no id leaves the name empty through the caught exception, so it is tinted.
            if (!(name.contains("avatar") || name.contains("profile") || name.contains("logo"))) {
                ImageView image = (ImageView) view;
                // A color filter is cleared before tinting. The Original snapshot keeps the filter
                // so restore can put it back.
                if (image.getColorFilter() != null) {
                    image.clearColorFilter();
                    image.setImageTintList(color);
                } else if (image.getImageTintList() != color) {
                    image.setImageTintList(color);
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                children(group.getChildAt(index), color, depth + 1);
            }
        }
    }

    private static void repaintNativeNavigation(Activity activity) {
        // After snapshots put back the old backgrounds and selection flags, this calls the
        // activity's own selectTab(int) with its current tab, found by walking up the class chain.
        // It does nothing when currentTab cannot be read.
        int tab = currentTab(activity);
        if (tab < 0) return;
        Class<?> type = activity.getClass();
        while (type != null) {
            try {
                Method method = type.getDeclaredMethod("selectTab", int.class);
                method.setAccessible(true);
                method.invoke(activity, tab);
                return;
            } catch (NoSuchMethodException ignored) {
                type = type.getSuperclass();
            } catch (Exception ignored) {
                return;
            }
        }
    }

    /** Receives view and focus-tree lifecycle events without continuous polling. */
    private static final class Decor implements ViewTreeObserver.OnGlobalLayoutListener,
            ViewTreeObserver.OnGlobalFocusChangeListener,
            SharedPreferences.OnSharedPreferenceChangeListener,
            View.OnAttachStateChangeListener {
        /**
         * A weak reference, so this Decor, held by the decor view's tag, does not hold the
         * activity; refresh releases the Decor once the activity is gone.
         */
        final WeakReference<Activity> owner;
        final View root;
        final SharedPreferences preferences;
        /**
         * buttons holds the views decorated in the latest refresh and is rebuilt each pass;
         * settleFocus and pause act only on these. managed holds every view ever snapshotted,
         * pruned when collected, and is scanned to find views to restore.
         */
        final List<WeakReference<View>> buttons = new ArrayList<>();
        final List<WeakReference<View>> managed = new ArrayList<>();
        Style style;
        boolean isClassic;
        /**
         * Rebuilt only when the identity changes, so children can skip views that already use
         * these objects.
         */
        ColorStateList filledColors, navigationColors;
        /**
         * running is false while paused and queued marks a pending refresh. dead is never reset
         * after release, and configSource holds the raw config_json last used, which lets refresh
         * skip reparsing.
         */
        boolean running = true;
        boolean queued;
        boolean watching;
        boolean dead;
        String signature = "";
        String configSource;

        final Runnable update = new Runnable() {
            @Override public void run() {
                // queued is cleared before the state check, so schedule can post again even when
                // this run is skipped.
                queued = false;
                if (dead || !running) return;
                refresh();
            }
        };

        Decor(Activity activity, View root) {
            owner = new WeakReference<>(activity);
            this.root = root;
            preferences = activity.getSharedPreferences("panel_preload", Context.MODE_PRIVATE);
            // Listens for the root's detach so the Decor releases itself. watch may not register
            // if the observer is not alive yet; apply calls it again.
            root.addOnAttachStateChangeListener(this);
            watch();
        }

        void watch() {
            // Registers only once. If the observer is not alive, it returns without setting
            // watching, so a later call retries.
            if (dead || watching) return;
            ViewTreeObserver observer = root.getViewTreeObserver();
            if (!observer.isAlive()) return;
            observer.addOnGlobalLayoutListener(this);
            observer.addOnGlobalFocusChangeListener(this);
            preferences.registerOnSharedPreferenceChangeListener(this);
            watching = true;
        }

        void unwatch() {
            // The preference listener is always removed; the tree listeners are removed only from
            // an observer that is still alive.
            if (!watching) return;
            preferences.unregisterOnSharedPreferenceChangeListener(this);
            ViewTreeObserver observer = root.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.removeOnGlobalLayoutListener(this);
                observer.removeOnGlobalFocusChangeListener(this);
            }
            watching = false;
        }

        void schedule() {
            // Several layout passes and config edits in a row lead to one posted refresh, because
            // queued stays set until update runs or pause clears it.
            if (!running || dead || queued) return;
            queued = true;
            MAIN.post(update);
        }

        Snapshot original(View view, boolean navigation) {
            // The first call snapshots the untouched subtree and records it in managed. Later
            // calls return that same snapshot, so restore always returns to the look before any
            // styling. The navigation flag is fixed by the first call.
            Object tag = view.getTag(SNAPSHOT_TAG);
            if (tag instanceof Snapshot) return (Snapshot) tag;
            Snapshot snapshot = new Snapshot(view, navigation);
            view.setTag(SNAPSHOT_TAG, snapshot);
            managed.add(new WeakReference<>(view));
            return snapshot;
        }

        View named(Activity activity, String name) {
            // getIdentifier returns 0 for an unknown name, which gives null here rather than a
            // findViewById call.
            int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
            return id == 0 ? null : activity.findViewById(id);
        }

        void refresh() {
            Activity activity = owner.get();
            // Once the activity is gone or finishing, the Decor releases itself instead of
            // painting.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                release();
                return;
            }
            boolean selectedClassic = classic(activity);
            String source = preferences.getString("config_json", "{}");
            // The cached Style is reused only when the mode and the raw config string are both
            // unchanged. A mode switch or any config edit makes read parse again, which may also
            // rewrite the cache.
            Style current = style != null && selectedClassic == isClassic && source.equals(configSource)
                    ? style : read(activity, selectedClassic);
            configSource = source;
            String identity = (selectedClassic ? "classic/" : "modern/") + current.signature;
            boolean sameIdentity = signature.equals(identity);
            style = current;
            isClassic = selectedClassic;
            signature = identity;
            if (!sameIdentity || filledColors == null) {
                // Without borders, pressed and focused text uses the accent color. Filled order:
                // pressed, focused, selected, disabled (text at alpha 110), default. Navigation
                // tabs use the accent for their first three states.
                int filledText = style.borders ? style.text : style.accent;
                filledColors = new ColorStateList(STATES, new int[]{
                        filledText, filledText, style.text, alpha(style.text, 110), style.text});
                navigationColors = new ColorStateList(STATES, new int[]{
                        style.accent, style.accent, style.accent, alpha(style.text, 110), style.text});
            }
            // active collects every view decorated in this pass, indicators included. Any managed
            // view missing from it is restored at the end.
            buttons.clear();
            Set<View> active = new HashSet<>();
            String[] names = selectedClassic ? CLASSIC : MODERN;
            // Classic mode uses -1, so no view's selected flag is changed from the activity's tab.
            int nativeTab = selectedClassic ? -1 : currentTab(activity);
            for (String name : names) {
                View view = named(activity, name);
                // Views that are missing or hidden this pass are skipped, so any earlier
                // decoration on them is restored below.
                if (view == null || !view.isShown()) continue;
                boolean tvAction = name.equals("tvBtnPlay") || name.equals("tvBtnInfo");
                // If the style is disabled, nothing is decorated. If navigation is off, only hero
                // action buttons are; in classic mode that means no buttons, since none of them is
                // a tvAction.
                if (tvAction && !hero(view)) continue;
                if (!style.enabled || (!tvAction && !style.navigationEnabled)) continue;
                boolean navigation = !selectedClassic && !tvAction;
                // The snapshot is taken before any change here and marked active, so restore runs
                // once the view leaves the decorated set.
                original(view, navigation).active = true;
                active.add(view);
                buttons.add(new WeakReference<>(view));

                int nativeIndex = selectedClassic ? -1 : tab(name);
                // Keeps each tab's selected flag matched to the activity's current tab, because
                // the state lists draw selected tabs differently.
                if (nativeIndex >= 0 && nativeTab >= 0) view.setSelected(nativeIndex == nativeTab);
                // Repaints when the identity changed or when this view carries another signature,
                // for example a view newly inflated by a relayout. Padding is saved and put back
                // because setBackground can replace it with the drawable's padding.
                if (!sameIdentity || !signature.equals(view.getTag(STYLE_TAG))) {
                    int left = view.getPaddingLeft();
                    int top = view.getPaddingTop();
                    int right = view.getPaddingRight();
                    int bottom = view.getPaddingBottom();
                    view.setBackground(navigation ? navigationBackground(activity, style) : background(activity, style));
                    view.setPadding(left, top, right, bottom);
                    view.setTag(STYLE_TAG, signature);
                    view.setFocusable(true);
                }
                // Colors are applied on every pass; the identity checks in children keep this
                // cheap.
                children(view, navigation ? navigationColors : filledColors, 0);
                // Re-syncs the focus scale with the view's real focus after any repaint.
                settleFocus(view, view.hasFocus());
            }

            // Indicators are recolored only when their background is a ColorDrawable, but each one
            // is still snapshotted and kept active, so it is restored when navigation styling
            // stops.
            if (!selectedClassic && style.enabled && style.navigationEnabled) {
                String[] indicators = {"tvIndicatorHome", "tvIndicatorLive", "tvIndicatorMovies",
                        "tvIndicatorSeries", "tvIndicatorAccount"};
                for (String name : indicators) {
                    View indicator = named(activity, name);
                    if (indicator == null) continue;
                    original(indicator, true).active = true;
                    active.add(indicator);
                    if (indicator.getBackground() instanceof ColorDrawable
                            && ((ColorDrawable) indicator.getBackground()).getColor() != style.accent) {
                        indicator.setBackgroundColor(style.accent);
                    }
                }
            }

            // Restores each view that has a snapshot but was not decorated this pass. restore
            // returns true only for an active modern-navigation snapshot.
            boolean restoredNative = false;
            Iterator<WeakReference<View>> iterator = managed.iterator();
            while (iterator.hasNext()) {
                View view = iterator.next().get();
                if (view == null) { iterator.remove(); continue; }
                Object tag = view.getTag(SNAPSHOT_TAG);
                if (tag instanceof Snapshot && !active.contains(view)) {
                    restoredNative |= ((Snapshot) tag).restore(view);
                }
            }
            // After modern navigation views are restored, let the activity repaint its selected tab.
            if (restoredNative && !selectedClassic) repaintNativeNavigation(activity);
        }

        boolean hero(View view) {
            // Walks up through parents and compares each id's entry name. Views without an id
            // throw and are skipped.
            View current = view;
            while (current != null) {
                try {
                    if (current.getResources().getResourceEntryName(current.getId())
                            .equals("tvHeroContainer")) return true;
                } catch (Exception ignored) {}
                Object parent = current.getParent();
                current = parent instanceof View ? (View) parent : null;
            }
            return false;
        }

        boolean contains(View view) {
            // Checks by reference against only the buttons list, so indicators and views decorated
            // in older passes do not count.
            for (WeakReference<View> reference : buttons) {
                if (reference.get() == view) return true;
            }
            return false;
        }

        /* Applies the focus scale and elevation of a decorated button from its
         * real focus state; only the glow effect enlarges a focused button.
         */
        void settleFocus(View view, boolean focusState) {
            // Views not decorated in this pass are left alone, so focus moving to unrelated views
            // never rescales them.
            if (dead || !running || style == null || !contains(view)) return;
            view.animate().cancel();
            boolean glow = focusState && style.effect.equals("glow");
            float scale = glow ? 1.025f : 1f;
            view.setScaleX(scale);
            view.setScaleY(scale);
            // Only glow lifts a focused button, by 4dp; every other effect clears the elevation.
            view.setTranslationZ(glow ? dp(view.getContext(), 4) : 0);
        }

        @Override public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            if (!running || dead) return;
            // Weak holders keep the posted runnable from holding either view. Posting lets
            // hasFocus reflect where focus finally settled, while the old view is reset to
            // unscaled outright.
            WeakReference<View> oldHolder = new WeakReference<>(oldFocus);
            WeakReference<View> newHolder = new WeakReference<>(newFocus);
            MAIN.post(() -> {
                if (dead || !running) return;
                View oldView = oldHolder.get();
                View newView = newHolder.get();
                if (oldView != null) settleFocus(oldView, false);
                if (newView != null) settleFocus(newView, newView.hasFocus());
            });
        }

        /**
         * Every layout pass schedules a refresh; the signature checks keep repeated passes from
         * repainting.
         */
        @Override public void onGlobalLayout() { schedule(); }

        @Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only edits to config_json trigger a refresh; other keys in the same file are
            // ignored.
            if ("config_json".equals(key)) schedule();
        }

        @Override public void onViewAttachedToWindow(View view) {}

        /**
         * Detaching the root ends this Decor permanently.
         */
        @Override public void onViewDetachedFromWindow(View view) { release(); }

        void pause() {
            // Removes the pending refresh and resets the current buttons to scale 1 and no
            // elevation. Backgrounds and colors stay until a later refresh or restore. Focus
            // runnables already posted check running and do nothing.
            running = false;
            unwatch();
            MAIN.removeCallbacks(update);
            queued = false;
            for (WeakReference<View> reference : buttons) {
                View view = reference.get();
                if (view == null) continue;
                view.animate().cancel();
                view.setScaleX(1f);
                view.setScaleY(1f);
                view.setTranslationZ(0f);
            }
        }

        void release() {
            // Permanent: dead blocks watch, schedule and refresh. Clearing ROOT_TAG lets apply
            // build a new Decor, while snapshots stay tagged on their views.
            if (dead) return;
            pause();
            dead = true;
            root.removeOnAttachStateChangeListener(this);
            root.setTag(ROOT_TAG, null);
            buttons.clear();
        }
    }

    /**
     * Holds one view's visual state from before styling, with the view itself, so restore can put
     * everything back.
     */
    private static final class Original {
        final View view;
        final Drawable background;
        final ColorStateList text, tint;
        final ColorFilter filter;
        final boolean selected, focusable, duplicate;
        final float scaleX, scaleY, translationZ;
        final int left, top, right, bottom;

        Original(View view) {
            this.view = view;
            Drawable source = view.getBackground();
            // Saves a mutated copy made from the ConstantState, so later changes to the live
            // drawable do not alter it. A drawable without a constant state is kept as the same
            // object.
            Drawable.ConstantState state = source == null ? null : source.getConstantState();
            background = state != null ? state.newDrawable(view.getResources()).mutate() : source;
            text = view instanceof TextView ? ((TextView) view).getTextColors() : null;
            tint = view instanceof ImageView ? ((ImageView) view).getImageTintList() : null;
            filter = view instanceof ImageView ? ((ImageView) view).getColorFilter() : null;
            selected = view.isSelected();
            focusable = view.isFocusable();
            duplicate = view.isDuplicateParentStateEnabled();
            scaleX = view.getScaleX();
            scaleY = view.getScaleY();
            translationZ = view.getTranslationZ();
            left = view.getPaddingLeft();
            top = view.getPaddingTop();
            right = view.getPaddingRight();
            bottom = view.getPaddingBottom();
        }

        void restore() {
            view.animate().cancel();
            view.setBackground(background);
            view.setPadding(left, top, right, bottom);
            view.setSelected(selected);
            view.setFocusable(focusable);
            view.setDuplicateParentStateEnabled(duplicate);
            view.setScaleX(scaleX);
            view.setScaleY(scaleY);
            view.setTranslationZ(translationZ);
            if (view instanceof TextView && text != null) ((TextView) view).setTextColor(text);
            // Clears any current filter, restores the tint, and reapplies the saved filter only if
            // there was one.
            if (view instanceof ImageView) {
                ImageView image = (ImageView) view;
                image.clearColorFilter();
                image.setImageTintList(tint);
                if (filter != null) image.setColorFilter(filter);
            }
        }
    }

    /**
     * All Original records for one decorated view's subtree. active marks whether it was decorated
     * since the last restore.
     */
    private static final class Snapshot {
        final List<Original> originals = new ArrayList<>();
        final boolean modernNavigation;
        boolean active;

        Snapshot(View view, boolean modernNavigation) {
            this.modernNavigation = modernNavigation;
            capture(view, 0);
        }

        void capture(View view, int depth) {
            // Uses the same depth limit as children, so every view that children can recolor is
            // recorded.
            if (depth > 3) return;
            originals.add(new Original(view));
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int index = 0; index < group.getChildCount(); index++) {
                    capture(group.getChildAt(index), depth + 1);
                }
            }
        }

        boolean restore(View root) {
            // Runs at most once per activation. Clearing STYLE_TAG makes the next decoration
            // repaint from scratch, and the return value tells refresh whether the activity must
            // repaint its tabs.
            if (!active) return false;
            active = false;
            root.setTag(STYLE_TAG, null);
            for (Original original : originals) original.restore();
            return modernNavigation;
        }
    }
}
