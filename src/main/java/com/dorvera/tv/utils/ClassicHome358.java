/*
 * Replaces a home-screen WebView with a native hero: a full-bleed image with a gradient scrim,
 * plus an overlay that holds an announcement banner and a caption for the current catalog item.
 * mount builds the views in the WebView's slot and creates a State that is tracked weakly in a
 * shared list. State picks up to ten catalog items on a one-thread executor and applies them back
 * on the main handler. It then rotates through them every ten seconds. An identity token and an
 * epoch counter drop results that finish after the user scope changed or the view stopped, and
 * busy/dirty flags merge overlapping reload requests. Callers drive it through paused, resumed and
 * changed, and detaching the layer from its window stops it for good.
 */
package com.dorvera.tv.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Sustituye el WebView de la Home por un hero nativo que rota el contenido del catálogo. */
public final class ClassicHome358 {
    /**
     * Every timer, rotation tick and background result is posted here, so State's mutable fields
     * are read and written from callbacks on this handler.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One worker with a queue of four and AbortPolicy: with one task running and four waiting, a
     * sixth execute throws RejectedExecutionException, which load catches.
     */
    private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(4), runnable -> {
        Thread thread = new Thread(runnable, "Classic-home358");
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    }, new ThreadPoolExecutor.AbortPolicy());
    /**
     * Weak references let a finished home screen be collected without explicit unregistering; dead
     * entries are pruned in mount and states(), both under this list's lock.
     */
    private static final List<WeakReference<State>> STATES = new ArrayList<>();

    private ClassicHome358() {
    }

    /**
     * Calls Content353.scopeKey reflectively; any failure yields "", which load treats as having
     * no scope and refuses to load.
     */
    private static String scope(Context context) {
        try {
            return (String) Class.forName("com.dorvera.tv.utils.Content353")
                    .getMethod("scopeKey", Context.class).invoke(null, context);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Invokes a public no-argument method by name and returns null if it is missing or throws;
     * text turns that null into "".
     */
    private static Object call(Object target, String method) {
        try { return target.getClass().getMethod(method).invoke(target); }
        catch (Exception ignored) { return null; }
    }

    private static String text(Object target, String method) {
        Object value = call(target, method); return value == null ? "" : String.valueOf(value);
    }

    /**
     * Unwraps at most ten ContextWrapper levels and stops early on a non-wrapper or a wrapper
     * whose base context is itself.
     */
    private static Activity activity(Context context) {
        int depth = 0;
        while (context != null && depth++ < 10) {
            if (context instanceof Activity) return (Activity) context;
            if (!(context instanceof ContextWrapper)) return null;
            Context next = ((ContextWrapper) context).getBaseContext();
            if (next == context) return null;
            context = next;
        }
        return null;
    }

    /**
     * Rounds to the nearest pixel: 12 dp at density 1.333 gives 15.996 + 0.5, cast to 16.
     */
    private static int dp(Context context, float value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + .5f);
    }

    private static GradientDrawable background(int... colors) {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
    }

    /**
     * Labels are non-focusable and hidden from accessibility, so the overlay never takes focus or
     * gets announced. The shadow keeps white text readable over bright artwork.
     */
    private static TextView label(Context context, String tag, float size) {
        TextView view = new TextView(context); view.setTag(tag); view.setTextColor(Color.WHITE); view.setTextSize(size);
        view.setFocusable(false); view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        view.setShadowLayer(3f, 0f, 2f, 0xCC000000); return view;
    }

    /**
     * Does nothing, leaving the WebView in place, unless its parent is a FrameLayout and an
     * Activity can be found in the context chain.
     */
    public static void mount(WebView web) {
        if (web == null || !(web.getParent() instanceof FrameLayout)) return;
        FrameLayout group = (FrameLayout) web.getParent(); Context context = group.getContext();
        Activity owner = activity(context); if (owner == null) return; ClassicMode358.tuneHome(owner);
        int index = group.indexOfChild(web); ViewGroup.LayoutParams params = web.getLayoutParams();
        // The WebView is detached before destroy, since destroying a WebView still in the
        // hierarchy is not allowed.
        group.removeView(web); web.stopLoading(); web.destroy();

        FrameLayout layer = new FrameLayout(context); layer.setTag("classic358.background"); layer.setFocusable(false);
        layer.setBackgroundColor(0xFF080E1B); layer.setClipChildren(true);
        ImageView image = new ImageView(context); image.setTag("classic358.hero"); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setFocusable(false); image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        layer.addView(image, new FrameLayout.LayoutParams(-1, -1));
        // Alpha rises from top to bottom, darkening the lower area where the caption sits.
        View scrim = new View(context); scrim.setBackground(background(0x33050A14, 0x22050A14, 0xEE050A14));
        layer.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
        // Inserted at the WebView's old index with its old layout params, so siblings keep their
        // stacking order and the layer fills the same area.
        group.addView(layer, index, params);

        FrameLayout overlay = new FrameLayout(context); overlay.setTag("classic358.overlay"); overlay.setFocusable(false);
        // Added as the last child, so it draws above every sibling; it is neither focusable nor
        // clickable, so input still reaches the controls beneath.
        overlay.setClickable(false); group.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        TextView message = label(context, "classic358.message", 13); message.setMaxLines(2); message.setEllipsize(TextUtils.TruncateAt.END);
        message.setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8));
        GradientDrawable messageBack = background(0xCC142338, 0xCC142338); messageBack.setCornerRadius(dp(context, 8));
        messageBack.setStroke(dp(context, 1), 0x447BAEE8);
        message.setBackground(messageBack); overlay.addView(message);
        LinearLayout caption = new LinearLayout(context); caption.setOrientation(LinearLayout.VERTICAL); caption.setFocusable(false);
        overlay.addView(caption);
        TextView badge = label(context, "classic358.badge", 11); badge.setTextColor(0xFFA8D9FF); badge.setTypeface(null, Typeface.BOLD);
        caption.addView(badge);
        TextView title = label(context, "classic358.title", 30); title.setTypeface(null, Typeface.BOLD); title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END); caption.addView(title);
        TextView genre = label(context, "classic358.genres", 13); genre.setTextColor(0xFFD1DCEA); genre.setMaxLines(1); genre.setEllipsize(TextUtils.TruncateAt.END); caption.addView(genre);
        TextView position = label(context, "classic358.position", 11); position.setTextColor(0xFF9EB7D4); caption.addView(position);

        final State state = new State(owner, group, layer, overlay, image, caption, badge, title, genre, position, message);
        // The State is kept as a keyed tag on the layer until stop clears it; dead weak entries
        // are removed before the new one is added.
        layer.setTag(0x7E358001, state); synchronized (STATES) {
            Iterator<WeakReference<State>> iterator = STATES.iterator(); while (iterator.hasNext()) if (iterator.next().get() == null) iterator.remove();
            STATES.add(new WeakReference<>(state));
        } layer.addOnAttachStateChangeListener(state);
        // Each size change recomputes margins and text sizes, because the compact test depends on
        // the layer's measured height.
        layer.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> state.layout());
        state.layout(); state.start(); ClassicButtons358.apply(owner);
    }

    /**
     * Reflectively gets the catalog JSON from Content353.packageFor with a new SessionManager,
     * then asks selection for each source in priority order. Items are deduplicated by type:id and
     * capped at ten. Example: banner yields 6 and home_row yields 6 with 2 repeats, so 4 come from
     * home_row and the loops stop at 10.
     */
    @SuppressWarnings("unchecked")
    private static List<Object> select(Context context, String identity) {
        List<Object> result = new ArrayList<>();
        try {
            Class<?> contentClass = Class.forName("com.dorvera.tv.utils.Content353");
            Object session = Class.forName("com.dorvera.tv.utils.SessionManager")
                    .getConstructor(Context.class).newInstance(context);
            Method packageFor = contentClass.getDeclaredMethod("packageFor", Context.class, Object.class);
            Method selection = contentClass.getDeclaredMethod("selection", Context.class, JSONObject.class, String.class, String.class);
            packageFor.setAccessible(true); selection.setAccessible(true);
            JSONObject catalog = (JSONObject) packageFor.invoke(null, context, session);
            Set<String> seen = new HashSet<>();
            for (String source : new String[]{"banner", "home_row", "movies", "series"}) {
                for (Object item : (List<Object>) selection.invoke(null, context, catalog, source, identity)) {
                    if (seen.add(text(item, "getContentType") + ":" + text(item, "getContentId"))) result.add(item);
                    if (result.size() >= 10) break;
                }
                if (result.size() >= 10) break;
            }
            // If the scope changed while this ran, nothing is returned, so items picked for an
            // earlier identity never reach the screen.
            if (!identity.equals(scope(context))) return Collections.emptyList();
        } catch (Exception ignored) { }
        return result;
    }

    /**
     * Returns 0 for a null or empty value (no bound), -1 when it cannot be parsed, otherwise epoch
     * milliseconds. Input is normalized first: Z becomes +0000, the colon is dropped from the
     * offset, and fractions are cut or padded to three digits, so ".5+02:00" becomes ".500+0200".
     * A value without an offset fails the pattern and returns -1. Parsing is strict and must
     * consume the whole string.
     */
    private static long instant(String value) {
        if (value == null || value.isEmpty()) return 0L; try {
            String normalized = value.replaceFirst("Z$", "+0000").replaceFirst("([+-][0-9]{2}):([0-9]{2})$", "$1$2")
                    .replaceFirst("(\\.[0-9]{3})[0-9]+", "$1");
            Matcher digits = Pattern.compile("\\.([0-9]{1,2})(?=[+-])").matcher(normalized);
            if (digits.find()) normalized = digits.replaceFirst("." + (digits.group(1) + "00").substring(0, 3));
            SimpleDateFormat formatter = new SimpleDateFormat(normalized.contains(".") ? "yyyy-MM-dd'T'HH:mm:ss.SSSZ" : "yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            formatter.setLenient(false); formatter.setTimeZone(TimeZone.getTimeZone("UTC")); ParsePosition position = new ParsePosition(0);
            Date date = formatter.parse(normalized, position); return date == null || position.getIndex() != normalized.length() ? -1L : date.getTime();
        } catch (Exception ignored) { return -1L; }
    }

    /**
     * Returns the earliest start or end time that is still in the future, among the first twenty
     * announcements for this audience, or 0 if none. A -1 from instant is never greater than now,
     * so bad dates are ignored here.
     */
    private static long nextMessageChange(SharedPreferences preferences, boolean tv) {
        long now = System.currentTimeMillis(); long next = Long.MAX_VALUE; try {
            JSONArray items = new JSONObject(preferences.getString("announcements", "{}")).optJSONArray("announcements");
            for (int index = 0; items != null && index < Math.min(20, items.length()); index++) {
                JSONObject item = items.optJSONObject(index); if (item == null) continue;
                String audience = item.optString("audience", "all"); if (!audience.equals("all") && !audience.equals(tv ? "tv" : "mobile")) continue;
                for (String field : new String[]{"starts_at", "ends_at"}) {
                    long time = item.isNull(field) ? 0L : instant(item.optString(field, ""));
                    if (time > now && time < next) next = time;
                }
            }
        } catch (Exception ignored) { } return next == Long.MAX_VALUE ? 0L : next;
    }

    /**
     * Builds the banner text: the persistent home announcement first, then announcements that are
     * active now, up to three lines in total. An item is skipped if either bound is unparseable,
     * it has not started, or its end is at or before now. Title and body are joined with " · "
     * only when both are non-empty. Repeated lines are dropped, and the result is capped at 1500
     * characters.
     */
    private static String messageText(SharedPreferences preferences, boolean tv) {
        ArrayList<String> lines = new ArrayList<>(); try {
            JSONObject configuration = new JSONObject(preferences.getString("config_json", "{}")).optJSONObject("remote_config");
            JSONObject home = configuration == null ? null : configuration.optJSONObject("home");
            String persistent = home == null ? "" : home.optString("announcement", "").trim();
            if (!persistent.isEmpty()) lines.add(persistent);
            JSONArray items = new JSONObject(preferences.getString("announcements", "{}")).optJSONArray("announcements");
            long now = System.currentTimeMillis();
            for (int index = 0; items != null && index < Math.min(20, items.length()) && lines.size() < 3; index++) {
                JSONObject item = items.optJSONObject(index); if (item == null) continue;
                String audience = item.optString("audience", "all"); if (!audience.equals("all") && !audience.equals(tv ? "tv" : "mobile")) continue;
                String starts = item.isNull("starts_at") ? "" : item.optString("starts_at", "");
                String ends = item.isNull("ends_at") ? "" : item.optString("ends_at", "");
                long begin = instant(starts); long finish = instant(ends); if (begin < 0L || finish < 0L || (begin > 0L && begin > now) || (finish > 0L && finish <= now)) continue;
                String title = item.optString("title", "").trim(); String body = item.optString("message", "").trim();
                String value = title + (title.isEmpty() || body.isEmpty() ? "" : " · ") + body;
                if (!value.isEmpty() && !lines.contains(value)) lines.add(value);
            }
        } catch (Exception ignored) { }
        String joined = TextUtils.join("     •     ", lines); return joined.length() > 1500 ? joined.substring(0, 1500) : joined;
    }

    /**
     * The scope is taken from the caller's context right away. Only states whose activity has the
     * same scope are reloaded, on the main handler.
     */
    public static void changed(final Context context) {
        final String identity = scope(context); MAIN.post(() -> {
            for (State state : states()) { Activity activity = state.owner.get(); if (activity != null && identity.equals(scope(activity))) state.load(); }
        });
    }

    /**
     * Returns a snapshot taken under the lock, dropping collected or stopped states, so callers
     * can iterate without holding the lock while load runs.
     */
    private static List<State> states() {
        List<State> live = new ArrayList<>(); synchronized (STATES) {
            Iterator<WeakReference<State>> iterator = STATES.iterator(); while (iterator.hasNext()) {
                State state = iterator.next().get(); if (state == null || !state.alive) iterator.remove(); else live.add(state);
            }
        } return live;
    }

    /**
     * Called from any thread, it re-posts itself to the main looper, so pause always runs where
     * the timers live.
     */
    public static void paused(final Activity activity) {
        if (Looper.myLooper() != Looper.getMainLooper()) { MAIN.post(() -> paused(activity)); return; }
        for (State state : states()) if (state.owner.get() == activity) state.pause();
    }

    /**
     * Same re-posting as paused, so resume and its reload run on the main thread.
     */
    public static void resumed(final Activity activity) {
        if (Looper.myLooper() != Looper.getMainLooper()) { MAIN.post(() -> resumed(activity)); return; }
        for (State state : states()) if (state.owner.get() == activity) state.resume();
    }

    /**
     * Per-mount controller. It implements Runnable so it can serve as its own rotation tick, which
     * makes MAIN.removeCallbacks(this) cancel exactly that tick.
     */
    private static final class State implements View.OnAttachStateChangeListener,
            SharedPreferences.OnSharedPreferenceChangeListener, Runnable {
        final WeakReference<Activity> owner; final FrameLayout host, layer, overlay; final ImageView image;
        final LinearLayout caption; final TextView badge, title, genres, dots, message; final boolean tv;
        /**
         * rows is replaced, never mutated; index points into it and show resets it to 0 when it
         * runs past the end.
         */
        final SharedPreferences preferences, parental; List<Object> rows = Collections.emptyList(); int index;
        /**
         * epoch goes up on identity change and on stop, and a background result carrying an older
         * epoch is dropped. busy marks a select in flight, and dirty asks for one more load when
         * it finishes.
         */
        String identity = "", signature = ""; long epoch; boolean alive = true, resumed = true, busy, dirty;
        final Runnable messageTick = new Runnable() { @Override public void run() { if (alive && resumed) messages(); } };

        State(Activity activity, FrameLayout host, FrameLayout layer, FrameLayout overlay, ImageView image, LinearLayout caption,
              TextView badge, TextView title, TextView genres, TextView dots, TextView message) {
            owner = new WeakReference<>(activity); this.host = host; this.layer = layer; this.overlay = overlay; this.image = image;
            this.caption = caption; this.badge = badge; this.title = title; this.genres = genres; this.dots = dots; this.message = message;
            // The TV check is based on the activity's class name; it picks wider margins and the
            // "tv" announcement audience instead of "mobile".
            tv = activity.getClass().getName().contains(".ui.tv.");
            preferences = activity.getSharedPreferences("panel_preload", Context.MODE_PRIVATE);
            parental = activity.getSharedPreferences("parental_control", Context.MODE_PRIVATE);
        }

        void layout() {
            // Before the first layout the height is 0, which counts as not compact. Example: 800
            // px at density 2 is 400 dp, which is compact, so the title drops from 32 to 22.
            Context context = layer.getContext(); float height = layer.getHeight() / context.getResources().getDisplayMetrics().density; boolean compact = height > 0 && height < 430;
            int sidePadding = dp(context, tv ? 48 : 28); FrameLayout.LayoutParams location = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
            location.leftMargin = sidePadding; location.rightMargin = sidePadding; location.bottomMargin = dp(context, tv ? 202 : 116);
            caption.setLayoutParams(location); title.setTextSize(compact ? 22 : 32); genres.setTextSize(compact ? 11 : 14);
            FrameLayout.LayoutParams banner = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP); banner.topMargin = dp(context, tv ? 78 : 67);
            banner.leftMargin = sidePadding; banner.rightMargin = sidePadding; message.setLayoutParams(banner); message.setTextSize(compact ? 11 : 13);
        }

        /**
         * The listeners are registered before the first load, so a preference change made while
         * the first select runs still causes a reload.
         */
        void start() { if (!alive) return; preferences.registerOnSharedPreferenceChangeListener(this); parental.registerOnSharedPreferenceChangeListener(this); messages(); load(); }

        void messages() {
            // setText is skipped when the text is unchanged, so periodic refreshes leave the view
            // as it is.
            String value = messageText(preferences, tv); if (!value.contentEquals(message.getText())) message.setText(value);
            message.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE); MAIN.removeCallbacks(messageTick);
            // Wakes 50 ms after the next start or end so the recount sees it as passed; the delay
            // is clamped to between one second and one day. Example: a boundary 5 s away waits
            // 5050 ms, and one 200 ms away waits 1000 ms.
            long wake = nextMessageChange(preferences, tv); if (alive && resumed && wake > 0) MAIN.postDelayed(messageTick, Math.max(1000, Math.min(86400000L, wake - System.currentTimeMillis() + 50)));
        }

        void clearImage() {
            image.setTag(0x7E352001, null); image.setTag(0x7E352002, null);
            // Glide is called by reflection to cancel any pending request on this view before the
            // drawable is dropped, so a late load cannot put an old image back.
            try { Object request = Class.forName("com.bumptech.glide.Glide").getMethod("with", View.class).invoke(null, image); request.getClass().getMethod("clear", View.class).invoke(request, image); } catch (Exception ignored) { }
            image.setImageDrawable(null);
        }

        void load() {
            if (!alive || !resumed) return; Activity activity = owner.get(); if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
            // A new scope wipes the rows, signature, image and texts and bumps epoch, so a select
            // still running for the old scope is thrown away.
            final String current = scope(activity); if (current.isEmpty()) return; if (!current.equals(identity)) {
                identity = current; epoch++; rows = Collections.emptyList(); signature = ""; index = 0; clearImage();
                title.setText(""); badge.setText(""); genres.setText(""); dots.setText("");
            }
            // While a select is running, a new request only sets dirty; the finishing callback
            // then runs load once more.
            if (busy) { dirty = true; return; } busy = true; dirty = false; final long captured = epoch; final String token = identity;
            final Context app = activity.getApplicationContext();
            try { IO.execute(() -> { final List<Object> selected = select(app, token); MAIN.post(() -> {
                // Stale or paused results are dropped, but a pending dirty request still runs,
                // where load's own guards apply.
                busy = false; if (!alive || !resumed || captured != epoch) { if (dirty) load(); return; }
                Activity active = owner.get(); if (active == null || !token.equals(scope(active))) { load(); return; }
                // The signature lists each row's identity and display fields. When it matches the
                // previous one, rows and index stay as they are, so a reload with the same content
                // does not restart the rotation.
                StringBuilder nextSignature = new StringBuilder(token); for (Object row : selected)
                    nextSignature.append('|').append(text(row, "getContentType")).append(':').append(text(row, "getContentId")).append(':')
                            .append(text(row, "getContentBackdrop")).append(':').append(text(row, "getContentName")).append(text(row, "getContentLogo"))
                            .append(text(row, "getTmdbRating")).append(text(row, "getTmdbYear")).append(text(row, "getTmdbGenres"));
                if (!signature.equals(nextSignature.toString())) { signature = nextSignature.toString(); rows = selected; index = 0; show(); }
                if (dirty) load();
            }); }); } catch (RejectedExecutionException busyPool) { busy = false; dirty = true; }
        }

        void show() {
            // Any pending tick is cancelled first, so at most one rotation is queued at a time.
            MAIN.removeCallbacks(this); if (!alive || !resumed) return;
            if (rows.isEmpty()) { caption.setVisibility(View.GONE); return; } caption.setVisibility(View.VISIBLE);
            if (index >= rows.size()) index = 0; Object row = rows.get(index); boolean series = "series".equals(text(row, "getContentType"));
            title.setText(text(row, "getContentName")); image.setContentDescription(text(row, "getContentName"));
            String year = text(row, "getTmdbYear"), rating = text(row, "getTmdbRating");
            badge.setText((series ? "SERIE" : "PELÍCULA") + (year.isEmpty() ? "" : "  ·  " + year));
            // A rating that is empty or "0.0" is left out. "Drama" with 7.5 shows "Drama  ·  ★
            // 7.5"; with no genre it shows just "★ 7.5".
            String genre = text(row, "getTmdbGenres"); genres.setText(genre + (rating.isEmpty() || rating.equals("0.0") ? "" : (genre.isEmpty() ? "" : "  ·  ") + "★ " + rating));
            // The index is shown counting from 1: index 2 of 10 rows shows "3 / 10".
            dots.setText((index + 1) + " / " + rows.size() + "  ·  Disponible en tu catálogo");
            try { Class.forName("com.dorvera.tv.utils.ImagePipeline352").getMethod("hero", ImageView.class, Object.class, boolean.class, boolean.class).invoke(null, image, row, series, tv); } catch (Exception ignored) { }
            // Only a list with two or more items schedules the next ten-second tick.
            if (rows.size() > 1) MAIN.postDelayed(this, 10000);
        }

        @Override public void run() {
            // While the layer is hidden or its window is not visible, the tick retries in ten
            // seconds without moving to the next item.
            if (!alive || !resumed || !layer.isAttachedToWindow()) return; if (!layer.isShown() || layer.getWindowVisibility() != View.VISIBLE) { MAIN.postDelayed(this, 10000); return; }
            Activity activity = owner.get(); if (activity == null) return; if (!identity.equals(scope(activity))) { load(); return; }
            // The index wraps around: 9 with ten rows becomes 0. Math.max keeps the modulo from
            // dividing by zero.
            index = (index + 1) % Math.max(1, rows.size()); show();
        }

        /**
         * pause clears resumed and cancels both timers; results that arrive while paused are
         * dropped by load's callback.
         */
        void pause() { resumed = false; MAIN.removeCallbacks(this); MAIN.removeCallbacks(messageTick); }
        /**
         * resume re-reads the messages, reloads, and redraws the current item right away, since
         * pause cancelled its rotation tick.
         */
        void resume() { if (!alive) return; resumed = true; messages(); load(); if (!rows.isEmpty()) show(); }

        /**
         * stop runs only once. Bumping epoch drops in-flight selects, and the listeners, image,
         * tag and overlay are released so the detached views hold no work.
         */
        void stop() { if (!alive) return; alive = false; epoch++; MAIN.removeCallbacks(this); MAIN.removeCallbacks(messageTick);
            preferences.unregisterOnSharedPreferenceChangeListener(this); parental.unregisterOnSharedPreferenceChangeListener(this);
            rows = Collections.emptyList(); clearImage(); layer.setTag(0x7E358001, null); overlay.setVisibility(View.GONE); }

        @Override public void onViewAttachedToWindow(View view) { }
        @Override public void onViewDetachedFromWindow(View view) { stop(); }
        /**
         * Work is posted to MAIN and alive is checked again, because stop may run between the
         * change and the post. Parental changes reload the catalog; config_json or announcements
         * refresh the banner, and config_json also re-applies the buttons.
         */
        @Override public void onSharedPreferenceChanged(SharedPreferences source, final String key) {
            if (!alive) return; if (source == parental) MAIN.post(() -> { if (alive) load(); });
            else if ("config_json".equals(key) || "announcements".equals(key)) MAIN.post(() -> {
                if (!alive) return; messages(); Activity activity = owner.get(); if (activity != null && "config_json".equals(key)) ClassicButtons358.apply(activity);
            });
        }
    }
}
