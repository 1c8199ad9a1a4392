/*
 * Keeps the "continue watching" history consistent across the home carousel, TV rows and a
 * full-screen history list. Adapters are registered weakly together with a session scope. When an
 * item is deleted, through the server or only locally, its normalized group key is recorded per
 * scope for two minutes, and every live adapter in the same scope is pruned by reflection on the
 * main thread. Other screens run later lists through filterFor and filterRows so that server data
 * which has not caught up stays hidden. The Browser dialog pages the history in from the sync
 * endpoint and lets the user resume or delete entries. All network work runs on a shared
 * two-thread pool, and every callback re-checks the session before it touches UI or state.
 */
package com.dorvera.tv.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Una sola fuente de verdad para tarjeta, carrusel y listado completo del historial. */
public final class History351 {
    /**
     * Shared by carousel deletes and Browser requests, so at most two HTTP calls run at once and
     * the rest queue.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(2);
    /**
     * Weak keys let adapters that their screens drop be collected. Iterating this synchronized map
     * still needs a lock on the map itself, as invalidate does.
     */
    private static final Map<Object, Binding> ADAPTERS =
            Collections.synchronizedMap(new WeakHashMap<Object, Binding>());
    /**
     * Maps scope, newline, group key to the deletion time in milliseconds. Insertion order lets
     * invalidate evict the oldest entry first once there are more than 200.
     */
    private static final LinkedHashMap<String, Long> REMOVED = new LinkedHashMap<>();

    /**
     * Holds the session scope captured when the adapter was last registered. filterFor and
     * invalidate compare against this scope, not the live session.
     */
    private static final class Binding {
        final WeakReference<Context> hostRef;
        String scope;
        Binding(Context context) { hostRef = new WeakReference<>(context); scope = sessionKey(context); }
    }

    /**
     * Joins server URL, username, token and profile id with "|", so two profiles on the same
     * account get different scopes. Any reflection failure yields "", which deletedKey and
     * invalidate both treat as no scope at all, so nothing is hidden or pruned.
     */
    private static String sessionKey(Context context) {
        try {
            Class<?> sessionClass = Class.forName("com.dorvera.tv.utils.SessionManager");
            Object session = sessionClass.getConstructor(Context.class).newInstance(context);
            return call(session, "getServerUrl") + "|" + call(session, "getUsername") + "|" +
                    call(session, "getToken") + "|" + call(session, "getActiveProfileId");
        } catch (Exception ignored) { return ""; }
    }

    /**
     * The first call creates the binding. Later calls refresh only the scope, so an adapter reused
     * after a login or profile change follows the new session. Null arguments are ignored.
     */
    public static void register(View source, Object adapter) {
        if (source == null || adapter == null) return;
        Binding binding = ADAPTERS.get(adapter);
        if (binding == null) ADAPTERS.put(adapter, new Binding(source.getContext()));
        else binding.scope = sessionKey(source.getContext());
    }

    /**
     * An unregistered adapter gets "", and filterFor then hides nothing for it.
     */
    private static String adapterScope(Object adapter) {
        Binding binding = ADAPTERS.get(adapter);
        return binding == null ? "" : binding.scope;
    }

    /**
     * NFKD splits accented letters into base letter plus mark, and the marks are removed. Runs of
     * other characters become single spaces, so "Señor: El Último!" becomes "senor el ultimo".
     */
    private static String norm(String value) {
        String raw = value == null ? "" : value;
        String n = Normalizer.normalize(raw, Normalizer.Form.NFKD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", " ").trim();
        return n.replaceAll("\\s+", " ");
    }

    /**
     * Treats a row as a series if its type says so or its name has a season and episode marker
     * such as "T1 E3" or "S02E05". This lets episodes of one show collapse into a single group
     * key.
     */
    private static String group(String type, String contentName, String contentId) {
        boolean serie = "series".equals(type) || "episode".equals(type) || contentName.matches(
                "(?i).*\\b(?:s|t)\\s*\\d+\\s*[._:/\\- ]*e\\s*\\d+.*");
        // For series, everything from the marker on is cut: "Dark - T1 E3 Secretos" leaves "Dark",
        // giving "series:dark". For movies, a quality or language suffix after a parenthesised
        // year is dropped: "Coco (2017) Latino HD" leaves "Coco (2017)", giving "movie:coco 2017".
        String cleaned = serie
                ? contentName.replaceFirst("(?iu)\\s*(?:[-–—:|]\\s*)?(?:(?:t(?:emporada)?|s(?:eason)?)" +
                "\\s*\\d+\\s*(?:[·•._:/\\\\-]\\s*)?(?:e(?:p(?:isodio|isode)?)?)\\s*\\d+)" +
                "\\b.*$", "")
                : contentName.replaceFirst("(?iu)^(.*?\\(\\s*(?:19|20)\\d{2}\\s*\\))" +
                        "(?:\\s+(?:calidad|versi[oó]n|hd(?:ts|rip)?|fhd|uhd|4k|sub(?:titulado)?|" +
                        "latino|dual)\\b.*)$", "$1");
        String key = norm(cleaned);
        // If normalizing leaves nothing, the content id keeps keys distinct, for example
        // "movie:id:42".
        return (serie ? "series:" : "movie:") + (key.isEmpty() ? "id:" + contentId : key);
    }

    /**
     * A model whose getters cannot be invoked gets "". Because group always adds a prefix, that
     * key never matches a recorded deletion, so the model is kept.
     */
    private static String modelKey(Object model) {
        try {
            return group(String.valueOf(call(model, "getContentType")),
                    String.valueOf(call(model, "getContentName")),
                    String.valueOf(call(model, "getContentId")));
        } catch (Exception ignored) { return ""; }
    }

    /** Las eliminaciones recientes caducan a los dos minutos. */
    private static synchronized boolean deletedKey(String scope, String key) {
        long now = System.currentTimeMillis();
        // Each lookup first sweeps expired entries across all scopes. After 120000 ms an entry is
        // gone and the server's version of that title shows again.
        Iterator<Map.Entry<String, Long>> iterator = REMOVED.entrySet().iterator();
        while (iterator.hasNext()) {
            if (now - iterator.next().getValue() > 120_000L) iterator.remove();
        }
        // An empty scope never hides anything, even if a matching key exists.
        return !scope.isEmpty() && REMOVED.containsKey(scope + '\n' + key);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> filterFor(Object adapter, List<T> source) {
        // Keeps the source order and skips recently deleted groups. It stops once 10 items are
        // kept, so with 12 inputs and one deleted among the first ten, items 1 to 11 minus the
        // deleted one are returned.
        if (source == null) return Collections.emptyList();
        String scope = adapterScope(adapter);
        List result = new ArrayList<>();
        for (Object model : source) {
            if (!deletedKey(scope, modelKey(model))) result.add(model);
            if (result.size() == 10) break;
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public static List filterTv(Object adapter, List source, Object type) {
        // Rows of any other type are returned as the same instance, untouched.
        if (!"CONTINUE".equals(String.valueOf(type))) return source;
        return filterFor(adapter, source);
    }

    /** Estructura HomeItem: elimina tarjetas del mismo historial eliminado. */
    public static List filterRows(Object adapter, List source) {
        // Replaces the items field of each continue row in place and returns the same outer list.
        // A row counts if its class name ends with the ContinueWatching nested type or its getType
        // reads CONTINUE.
        if (source == null) return source;
        for (Object row : source) {
            boolean candidate = row.getClass().getName().endsWith("HomeItem$ContinueWatching");
            try {
                candidate |= "CONTINUE".equals(String.valueOf(call(row, "getType")));
            } catch (Exception ignored) {}
            if (!candidate) continue;
            try {
                Object rowItems = call(row, "getItems");
                // If the row has no such field or setting it fails, the row keeps its old items.
                if (rowItems instanceof List) setField(row, "items", filterFor(adapter, (List) rowItems));
            } catch (Exception ignored) {}
        }
        return source;
    }

    @SuppressWarnings("unchecked")
    public static List limit(List source) {
        // Copies the first ten elements, so the result does not depend on the subList view of the
        // source.
        return source == null ? Collections.<Object>emptyList()
                : new ArrayList<>(source.subList(0, Math.min(10, source.size())));
    }

    @SuppressWarnings("unchecked")
    public static List limitTv(List source, Object type) {
        return "CONTINUE".equals(String.valueOf(type)) ? limit(source) : source;
    }

    /**
     * Walks up the class hierarchy, so private fields declared in a superclass are found too. It
     * returns null both when the field is absent and when it holds null, and callers treat either
     * as the feature being absent.
     */
    private static Object field(Object instance, String name) {
        Class<?> type = instance == null ? null : instance.getClass();
        while (type != null) {
            try { Field value = type.getDeclaredField(name); value.setAccessible(true); return value.get(instance); }
            catch (Exception ignored) { type = type.getSuperclass(); }
        }
        return null;
    }

    /**
     * Only public no-argument methods, including inherited ones, are found. A missing method or a
     * null instance throws, and every caller catches that.
     */
    private static Object call(Object instance, String method) throws Exception {
        return instance.getClass().getMethod(method).invoke(instance);
    }

    /**
     * Unwraps ContextWrapper layers until an Activity appears. An application context, or a chain
     * that ends first, gives null, and bind and bindTv then stop.
     */
    private static Activity activity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** Re-enlaza siempre contra la sesión vigente. */
    public static void bind(final View root, final String type, final Object adapter) {
        // Registration happens before any early return, so deletions still prune this adapter even
        // when the title cannot be made clickable.
        register(root, adapter);
        Object open = field(adapter, "onContinueClick");
        final Activity host = activity(root.getContext());
        if (open == null || host == null) return;
        // The title is found by its text prefix. Because the new text keeps that prefix, later
        // binds of the same view find it again.
        TextView title = findTitle(root);
        if (title == null) return;
        title.setFocusable(true);
        title.setClickable(true);
        title.setText("Continuar viendo  ›");
        title.setMinimumHeight(dp(host, 44));
        // Opens the full list for the given type, reusing the adapter's onContinueClick value as
        // the resume callback.
        title.setOnClickListener(v -> open(host, type, open, adapter));
        // Dims the title while focused, as visible feedback for D-pad navigation.
        title.setOnFocusChangeListener((v, focused) -> v.setAlpha(focused ? .7f : 1f));
    }
    /**
     * Works from the click handler stored in onRowTitleClick: a class name containing TvMovies
     * selects "movie", TvSeries selects "series", and anything else leaves the row alone. A
     * missing holder field or a failed cast is swallowed by the catch.
     */
    public static void bindTv(Object holder, Object row, final Object adapter) {
        try {
            if (!"CONTINUE".equals(String.valueOf(call(row, "getType")))) return;
            Object rowClick = field(adapter, "onRowTitleClick");
            String className = rowClick == null ? "" : rowClick.getClass().getName();
            final String type = className.contains("TvMovies") ? "movie"
                    : className.contains("TvSeries") ? "series" : null;
            if (type == null) return;
            final View root = (View) field(holder, "titleContainer");
            register(root, adapter);
            TextView text = (TextView) field(holder, "tvTitle");
            final Activity host = activity(root.getContext());
            final Object open = field(adapter, "onContinueClick");
            if (host == null || open == null) return;
            text.setText("Continuar viendo  ›");
            // Clearing the key listener removes any earlier key handling on the container, so key
            // events fall back to the default click handling set below.
            root.setFocusable(true); root.setClickable(true); root.setOnKeyListener(null);
            root.setOnClickListener(v -> open(host, type, open, adapter));
        } catch (Exception ignored) {}
    }

    /**
     * Depth-first search that returns the first matching TextView in child order.
     */
    private static TextView findTitle(View view) {
        if (view instanceof TextView && ((TextView) view).getText().toString()
                .startsWith("Continuar viendo")) return (TextView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TextView result = findTitle(((ViewGroup) view).getChildAt(i));
            if (result != null) return result;
        }
        return null;
    }

    /**
     * At a density of 2.0, 44 dp becomes 88 px.
     */
    private static int dp(Context c, int value) {
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    private static GradientDrawable background(int color, int radius, Context c) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color); drawable.setCornerRadius(dp(c, radius)); return drawable;
    }

    /**
     * The static poster method is looked up once and cached. If the class is missing or the call
     * throws, the stock gallery icon is shown instead. Callers reach this from getView on the UI
     * thread.
     */
    private static void loadPoster(ImageView image, String url, boolean tv) {
        try {
            if (posterMethod == null) posterMethod = Class.forName(
                            "com.dorvera.tv.utils.ImagePipeline352")
                    .getMethod("poster", ImageView.class, String.class, boolean.class);
            posterMethod.invoke(null, image, url, tv);
        } catch (Exception ignored) {
            image.setImageResource(android.R.drawable.ic_menu_gallery);
        }
    }
    private static Method posterMethod;

    /**
     * Works on a copy made from the text, so the caller's row is unchanged. Episodes are reported
     * as series, and a missing last_watched is filled from updated_at or left empty.
     */
    public static String resumeJson(JSONObject row) throws JSONException {
        JSONObject value = new JSONObject(row.toString());
        if ("episode".equals(value.optString("content_type"))) value.put("content_type", "series");
        if (!value.has("last_watched")) value.put("last_watched", value.optString("updated_at", ""));
        return value.toString();
    }

    /**
     * Skips an Activity that is closing. If building or showing the dialog throws, a toast is
     * shown instead.
     */
    private static void open(Activity host, String type, Object open, Object adapter) {
        if (host.isFinishing() || host.isDestroyed()) return;
        try { new Browser(host, type, open, adapter).show(); }
        catch (Exception ignored) { Toast.makeText(host, "No se pudo abrir el historial",
                Toast.LENGTH_SHORT).show(); }
    }

    /** Eliminación persistida desde el carrusel principal. */
    public static void deleteFromCarousel(Context context, Object model) {
        // The application context is used so the background callback does not hold on to the
        // calling Activity.
        final Context app = context.getApplicationContext();
        try {
            Class<?> sessionClass = Class.forName("com.dorvera.tv.utils.SessionManager");
            Object session = sessionClass.getConstructor(Context.class).newInstance(app);
            final String token = String.valueOf(call(session, "getToken"));
            // The scope is captured before the request and compared again on the main thread, so a
            // reply that arrives after a logout or profile switch is dropped.
            final String scope = sessionKey(app);
            final int profile = ((Number) call(session, "getActiveProfileId")).intValue();
            final String id = String.valueOf(call(model, "getContentId"));
            final String type = String.valueOf(call(model, "getContentType"));
            final String name = String.valueOf(call(model, "getContentName"));
            final JSONObject row = new JSONObject()
                    .put("content_id", id).put("content_type", type).put("content_name", name);
            final JSONObject request = new JSONObject(row.toString())
                    .put("action", "delete_history").put("token", token)
                    .put("profile_id", profile).put("group_key", group(type, name, id));
            IO.execute(() -> {
                boolean ok = false; HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(
                            "https://panel.example/api/sync.php").openConnection();
                    connection.setRequestMethod("POST"); connection.setConnectTimeout(12000);
                    connection.setReadTimeout(18000); connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    byte[] body = request.toString().getBytes("UTF-8");
                    connection.setFixedLengthStreamingMode(body.length);
                    try (OutputStream output = connection.getOutputStream()) { output.write(body); }
                    // Success requires a status below 400 and a JSON body with success true. Any
                    // exception, including a bad body, leaves ok false and leads to the toast.
                    if (connection.getResponseCode() < 400) {
                        StringBuilder response = new StringBuilder();
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                                connection.getInputStream(), "UTF-8"))) {
                            String line;
                            while ((line = reader.readLine()) != null) {
                                response.append(line);
                                // Reading stops with an error once the body passes about one
                                // million characters.
                                if (response.length() > 1_000_000) throw new IOException("Respuesta demasiado grande");
                            }
                        }
                        ok = new JSONObject(response.toString()).optBoolean("success");
                    }
                } catch (Exception ignored) {
                } finally { if (connection != null) connection.disconnect(); }
                final boolean result = ok;
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (!scope.equals(sessionKey(app))) return;
                    // The item is hidden only after the server confirms the delete, never before.
                    if (result) invalidate(scope, row);
                    else Toast.makeText(app, "No se pudo eliminar. Inténtalo nuevamente.",
                            Toast.LENGTH_SHORT).show();
                });
            });
        } catch (Exception ignored) {
            Toast.makeText(app, "No se pudo eliminar. Inténtalo nuevamente.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads id, type and name by reflection. If any getter fails, nothing is recorded.
     */
    public static void deletedItem(Context context, Object model) {
        try {
            deleted(context, String.valueOf(call(model, "getContentId")),
                    String.valueOf(call(model, "getContentType")),
                    String.valueOf(call(model, "getContentName")));
        } catch (Exception ignored) {}
    }
    /**
     * Records the deletion and prunes adapters locally, without any network call, under the
     * current session's scope.
     */
    public static void deleted(Context context, String id, String type, String name) {
        try {
            JSONObject row = new JSONObject().put("content_id", id)
                    .put("content_type", type).put("content_name", name);
            invalidate(sessionKey(context), row);
        } catch (Exception ignored) {}
    }

    private static void invalidate(String scope, JSONObject row) {
        // Without a scope there is nothing to key on, so the deletion is not recorded and no
        // adapter is pruned.
        if (scope.isEmpty()) return;
        String key = group(row.optString("content_type"), row.optString("content_name"),
                row.optString("content_id"));
        synchronized (History351.class) {
            // Re-putting an existing key only refreshes its time; in an insertion-ordered map it
            // keeps its original eviction position.
            REMOVED.put(scope + '\n' + key, System.currentTimeMillis());
            while (REMOVED.size() > 200) REMOVED.remove(REMOVED.keySet().iterator().next());
        }
        // Pruning touches adapters and views, so it is posted to the main thread even when
        // invalidate runs there already.
        new Handler(Looper.getMainLooper()).post(() -> {
            Object[] live;
            // Takes a snapshot under the map's lock, then prunes outside it. Only adapters
            // registered under the same scope are changed.
            synchronized (ADAPTERS) { live = ADAPTERS.keySet().toArray(); }
            for (Object adapter : live) if (scope.equals(adapterScope(adapter))) pruneAdapter(adapter, row);
        });
    }

    @SuppressWarnings("unchecked")
    private static void pruneAdapter(Object adapter, JSONObject row) {
        try {
            if (adapter.getClass().getName().endsWith("ContinueWatchingAdapter")) {
                Object current = call(adapter, "getCurrentList");
                if (current instanceof List) adapter.getClass().getMethod("submitList", List.class)
                        .invoke(adapter, filterFor(adapter, (List) current));
                return;
            }
            Object continueItems = field(adapter, "continueItems");
            if (continueItems instanceof List) {
                List filtered = filterFor(adapter, (List) continueItems);
                setField(adapter, "continueItems", filtered);
                // Hides the continue section once filtering leaves it empty.
                setField(adapter, "showContinue", !filtered.isEmpty());
            }
            Object rows = field(adapter, "rows");
            if (rows instanceof List) filterRows(adapter, (List) rows);
            Object items = field(adapter, "items");
            if (items instanceof List) {
                // In a HomeAdapter the items are rows, so they go through filterRows. Other
                // adapters are filtered only when their type field reads CONTINUE.
                if (adapter.getClass().getName().endsWith("HomeAdapter")) filterRows(adapter, (List) items);
                else if ("CONTINUE".equals(String.valueOf(field(adapter, "type")))) {
                    setField(adapter, "items", filterFor(adapter, (List) items));
                }
            }
            // Needed after replacing fields directly; without it the adapter would keep showing
            // stale data.
            adapter.getClass().getMethod("notifyDataSetChanged").invoke(adapter);
        } catch (Exception ignored) {}
    }

    /**
     * Like field, but throws NoSuchFieldException when no class in the chain declares the name.
     * Other failures, such as a value of the wrong type, also propagate.
     */
    private static void setField(Object instance, String name, Object value) throws Exception {
        Class<?> type = instance.getClass();
        while (type != null) {
            try { Field field = type.getDeclaredField(name); field.setAccessible(true);
                field.set(instance, value); return; }
            catch (NoSuchFieldException ignored) { type = type.getSuperclass(); }
        }
        throw new NoSuchFieldException(name);
    }

    /** Listado reutilizable alimentado exclusivamente por /api/sync.php. */
    private static final class Browser {
        final Activity host; final String scope; final Object callback, adapter;
        final boolean tv; final Object session; final String token; final int profile;
        final Dialog dialog; final TextView status; final ListView rows; final Button more;
        final CardAdapter cards = new CardAdapter();
        final ArrayList<Map.Entry<String, JSONObject>> visible = new ArrayList<>();
        final LinkedHashMap<String, JSONObject> entries = new LinkedHashMap<>();
        final Set<String> pendingDeletes = new HashSet<>();
        int offset = 0; boolean busy = false;
        /**
         * Token and profile are read once. valid later compares them with the live session, so a
         * switch made while the dialog is open stops all callbacks.
         */
        Browser(Activity host, String scope, Object callback, Object adapter) throws Exception {
            this.host = host; this.scope = scope; this.callback = callback; this.adapter = adapter;
            // The tv flag chooses padding, text sizes and poster size throughout the dialog.
            tv = MobileBars352.isTv(host);
            Class<?> cls = Class.forName("com.dorvera.tv.utils.SessionManager");
            session = cls.getConstructor(Context.class).newInstance(host);
            token = String.valueOf(call(session, "getToken"));
            profile = ((Number) call(session, "getActiveProfileId")).intValue();
            dialog = new Dialog(host, android.R.style.Theme_Material_NoActionBar);
            LinearLayout root = new LinearLayout(host);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(dp(host, tv ? 38 : 16), dp(host, tv ? 22 : 12),
                    dp(host, tv ? 38 : 16), dp(host, 12));
            root.setBackgroundColor(Color.rgb(8, 11, 20));
            Button back = button("‹  Volver");
            back.setOnClickListener(v -> dialog.dismiss());
            root.addView(back, new LinearLayout.LayoutParams(dp(host, 120), dp(host, 44)));
            TextView kicker = new TextView(host); kicker.setText("TU PERFIL · CONTINUAR VIENDO");
            kicker.setTextSize(11); kicker.setLetterSpacing(.1f);
            kicker.setTextColor(0xff8ba9ff); kicker.setPadding(0, dp(host, 18), 0, 0);
            root.addView(kicker);
            TextView title = new TextView(host);
            // Any scope other than "movie" gets the series heading.
            title.setText(scope.equals("movie") ? "Tus películas" : "Tus series");
            title.setTextSize(tv ? 30 : 26); title.setTypeface(null, Typeface.BOLD);
            title.setTextColor(Color.WHITE); title.setPadding(0, dp(host, 4), 0, dp(host, 8));
            root.addView(title);
            status = new TextView(host); status.setTextSize(12);
            status.setTextColor(0xffaab5cc); status.setPadding(0, 0, 0, dp(host, 8));
            root.addView(status);
            rows = new ListView(host); rows.setDivider(null); rows.setDividerHeight(dp(host, 10));
            rows.setClipToPadding(false);
            rows.setPadding(0, dp(host, 4), 0, dp(host, 10));
            rows.setItemsCanFocus(true);
            rows.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            rows.setCacheColorHint(Color.TRANSPARENT);
            rows.setAdapter(cards);
            // Zero height with weight 1 lets the list fill the space between the header and the
            // bottom button.
            root.addView(rows, new LinearLayout.LayoutParams(-1, 0, 1));
            // The same button loads the next page and, after a failure, retries the same offset,
            // because offset is only advanced on success.
            more = button("Cargar más"); more.setOnClickListener(v -> load());
            root.addView(more, new LinearLayout.LayoutParams(-1, dp(host, 46)));
            dialog.setContentView(root);
        }
        /**
         * Returns false when the dialog is closed, the Activity is ending, the token or profile
         * has changed, or the session cannot be read. Every async callback checks it before
         * touching state.
         */
        boolean valid() { try { return dialog.isShowing() && !host.isFinishing() &&
                !host.isDestroyed() && token.equals(String.valueOf(call(session, "getToken"))) &&
                profile == ((Number) call(session, "getActiveProfileId")).intValue(); }
            catch (Exception e) { return false; } }
        /**
         * Stretches the window to match_parent in both directions, then starts the first page
         * load.
         */
        void show() { dialog.show(); dialog.getWindow().setLayout(-1, -1);
            MobileBars352.applyDialog(host, dialog); load(); }
        Button button(String text) { Button b = new Button(host); b.setText(text);
            b.setTextColor(Color.WHITE); b.setTextSize(tv ? 14 : 12); b.setAllCaps(false);
            b.setMinimumWidth(0); b.setMinimumHeight(dp(host, 44)); b.setBackground(buttonBackground());
            b.setPadding(dp(host, 10), dp(host, 4), dp(host, 10), dp(host, 4)); return b; }
        /**
         * A StateListDrawable uses the first matching state set, so focused wins over pressed and
         * the empty set has to come last as the fallback.
         */
        StateListDrawable buttonBackground() { StateListDrawable s = new StateListDrawable();
            s.addState(new int[]{android.R.attr.state_focused}, background(0xff315fb7, 10, host));
            s.addState(new int[]{android.R.attr.state_pressed}, background(0xff385080, 10, host));
            s.addState(new int[]{-android.R.attr.state_enabled}, background(0xff172033, 10, host));
            s.addState(new int[]{}, background(0xff202b43, 10, host)); return s; }
        /**
         * Adds token and profile to the given object, which the caller no longer needs. The error
         * stream is read on status 400 or higher so the server's message can become the exception
         * text.
         */
        JSONObject request(JSONObject request) throws Exception {
            request.put("token", token); request.put("profile_id", profile);
            HttpURLConnection c = (HttpURLConnection) new URL("https://panel.example/api/sync.php").openConnection();
            try { c.setRequestMethod("POST"); c.setConnectTimeout(12000); c.setReadTimeout(18000);
                c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json");
                byte[] body = request.toString().getBytes("UTF-8"); c.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = c.getOutputStream()) { out.write(body); }
                int code = c.getResponseCode(); InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
                StringBuilder text = new StringBuilder();
                if (in != null) try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                    String line; while ((line = reader.readLine()) != null) { text.append(line);
                        // Reading stops once the body passes about four million characters. An
                        // empty body fails to parse and is thrown as well.
                        if (text.length() > 4_000_000) throw new IOException("Respuesta demasiado grande"); } }
                JSONObject response = new JSONObject(text.toString());
                if (code >= 400 || !response.optBoolean("success")) throw new IOException(
                        response.optString("message", "No se pudo consultar el historial"));
                return response;
            } finally { c.disconnect(); }
        }
        /**
         * The busy flag prevents overlapping page requests. start freezes the offset used by this
         * request.
         */
        void load() { if (busy || !valid()) return; busy = true; more.setEnabled(false);
            status.setText("Cargando tu historial…"); final int start = offset;
            IO.execute(() -> { try { JSONObject response = request(new JSONObject()
                    .put("action", "get_history").put("scope", scope).put("offset", start).put("limit", 100));
                // Deletions are checked against the live session key, not the one the dialog
                // opened with.
                host.runOnUiThread(() -> { if (!valid()) return; busy = false; String key = sessionKey(host);
                    JSONArray items = response.optJSONArray("items");
                    if (items != null) for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i); if (item == null) continue;
                        // Without group_key, type and id form the key, for example "movie:42".
                        // Titles already listed or recently deleted are skipped.
                        String k = item.optString("group_key",
                                item.optString("content_type") + ":" + item.optString("content_id"));
                        if (entries.containsKey(k) || deletedKey(key, group(item.optString("content_type"),
                                item.optString("content_name"), item.optString("content_id")))) continue;
                        entries.put(k, item);
                    }
                    // The server may give the next offset; otherwise it moves on by the page size,
                    // from 0 to 100.
                    offset = response.optInt("next_offset", start + 100);
                    more.setVisibility(response.optBoolean("has_more") ? Button.VISIBLE : Button.GONE);
                    more.setEnabled(true); render(); }); }
                catch (Exception e) { host.runOnUiThread(() -> { if (!valid()) return; busy = false;
                    status.setText("No se pudo cargar. Vuelve a intentarlo.");
                    more.setText("Reintentar"); more.setVisibility(Button.VISIBLE); more.setEnabled(true); }); } });
        }
        /**
         * visible is rebuilt from entries on every render, so the adapter always reflects the
         * current map order.
         */
        void render() { status.setText(entries.isEmpty() ? "Todavía no hay contenido guardado en este perfil."
                : entries.size() + " títulos · Reanuda donde lo dejaste o libera tu historial");
            visible.clear(); visible.addAll(entries.entrySet()); cards.notifyDataSetChanged(); }
        /**
         * Turns the row into the app's history model with Gson, then calls the callback's
         * one-argument invoke. The dialog is dismissed before the callback runs, and any failure
         * shows a toast.
         */
        void resume(JSONObject row) { if (!valid()) return; try {
                Object gson = Class.forName("com.google.gson.Gson").getConstructor().newInstance();
                Object model = gson.getClass().getMethod("fromJson", String.class, Class.class)
                    .invoke(gson, resumeJson(row), Class.forName(
                            "com.dorvera.tv.data.model.WatchHistoryItem"));
                Method invoke = callback.getClass().getMethod("invoke", Object.class);
                invoke.setAccessible(true); dialog.dismiss(); invoke.invoke(callback, model);
            } catch (Exception e) { Toast.makeText(host, "No se pudo reanudar este contenido",
                    Toast.LENGTH_SHORT).show(); } }
        void remove(final String key, final JSONObject row, final Button action) {
            // A key already pending makes add return false, so confirming twice sends only one
            // request. The notify disables that card's buttons.
            if (!valid() || !pendingDeletes.add(key)) return; cards.notifyDataSetChanged();
            IO.execute(() -> { try { JSONObject request = new JSONObject().put("action", "delete_history")
                    .put("content_id", row.optString("content_id"))
                    .put("content_type", row.optString("content_type"));
                // group_key is sent only if the server supplied one in the row.
                if (row.has("group_key")) request.put("group_key", row.optString("group_key"));
                request(request);
                host.runOnUiThread(() -> { if (!valid()) return; pendingDeletes.remove(key);
                    // Resetting offset to 0 makes the next "Cargar más" start from the first page
                    // again. entries skips duplicates, and invalidate also prunes the other
                    // screens.
                    entries.remove(key); offset = 0; invalidate(sessionKey(host), row);
                    render(); more.setVisibility(Button.VISIBLE); more.setEnabled(true); }); }
                catch (Exception e) { host.runOnUiThread(() -> { if (!valid()) return; pendingDeletes.remove(key);
                    cards.notifyDataSetChanged(); Toast.makeText(host,
                    "No se pudo eliminar. Inténtalo nuevamente.", Toast.LENGTH_SHORT).show(); }); } });
        }
        private final class CardAdapter extends BaseAdapter {
            @Override public int getCount() { return visible.size(); }
            @Override public Object getItem(int i) { return visible.get(i); }
            @Override public long getItemId(int i) { return i; }
            @Override public View getView(int position, View convert, ViewGroup parent) {
                // Recycled rows carry their Card in the view tag, so only new rows build views.
                Card card = convert == null ? new Card() : (Card) convert.getTag();
                if (convert == null) card.root.setTag(card);
                final Map.Entry<String, JSONObject> entry = visible.get(position);
                final String key = entry.getKey(); final JSONObject row = entry.getValue();
                card.name.setText(row.optString("content_name", "Contenido guardado"));
                // Negative values are clamped to 0, and the maximum is at least 1. With duration
                // 3600 and progress 1500 the card shows "25 min de 60 min". With duration 0 and
                // progress 300 the bar is full and the text reads "5 min guardados".
                int duration = Math.max(0, row.optInt("duration_seconds"));
                int progress = Math.max(0, row.optInt("progress_seconds"));
                card.progress.setMax(Math.max(1, duration));
                card.progress.setProgress(Math.min(progress, Math.max(1, duration)));
                card.time.setText((progress / 60) + " min" + (duration > 0 ? " de " + (duration / 60) + " min" : " guardados"));
                card.poster.setContentDescription(row.optString("content_name"));
                loadPoster(card.poster, row.optString("content_logo"), tv);
                // Both buttons stay disabled while a delete for this key is in flight.
                card.play.setEnabled(!pendingDeletes.contains(key));
                card.delete.setEnabled(!pendingDeletes.contains(key));
                card.play.setOnClickListener(v -> resume(row)); final Card cardRef = card;
                // Deletion needs a confirmation. The positive button passes this row's key to
                // remove.
                card.delete.setOnClickListener(v -> { AlertDialog confirm = new AlertDialog.Builder(host)
                    .setTitle("¿Eliminar del historial?")
                    .setMessage(row.optString("content_name"))
                    .setNegativeButton("Cancelar", null)
                    .setPositiveButton("Eliminar", (d, w) -> remove(key, row, cardRef.delete)).create();
                    // The helper is applied once the confirmation is showing.
                    confirm.setOnShowListener(d -> MobileBars352.applyDialog(host, confirm));
                    confirm.show(); });
                return card.root;
            }
        }
        /**
         * Builds one row: a poster on the left and, on the right, name, time, progress bar and two
         * equal-width action buttons.
         */
        private final class Card {
            final LinearLayout root = new LinearLayout(host), info = new LinearLayout(host);
            final ImageView poster = new ImageView(host);
            final TextView name = new TextView(host), time = new TextView(host);
            final ProgressBar progress;
            final Button play, delete;
            Card() { root.setOrientation(LinearLayout.HORIZONTAL); root.setGravity(Gravity.CENTER_VERTICAL);
                root.setPadding(dp(host, 10), dp(host, 10), dp(host, 10), dp(host, 10));
                root.setBackground(background(0xff141d30, 14, host)); root.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                poster.setScaleType(ImageView.ScaleType.CENTER_CROP); poster.setBackground(background(0xff263451, 8, host));
                poster.setClipToOutline(true);
                root.addView(poster, new LinearLayout.LayoutParams(dp(host, tv ? 92 : 78), dp(host, tv ? 138 : 117)));
                info.setOrientation(LinearLayout.VERTICAL); info.setPadding(dp(host, 12), 0, 0, 0);
                // Zero width with weight 1 gives the info column all width left after the poster.
                root.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
                name.setTextColor(Color.WHITE); name.setTextSize(tv ? 19 : 15); name.setTypeface(null, Typeface.BOLD);
                name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END); info.addView(name);
                time.setTextColor(0xffaab5cc); time.setTextSize(tv ? 13 : 11);
                time.setPadding(0, dp(host, 5), 0, dp(host, 4)); info.addView(time);
                progress = new ProgressBar(host, null, android.R.attr.progressBarStyleHorizontal);
                progress.setProgressTintList(ColorStateList.valueOf(0xff698cff));
                progress.setProgressBackgroundTintList(ColorStateList.valueOf(0xff2a3651));
                info.addView(progress, new LinearLayout.LayoutParams(-1, dp(host, 5)));
                LinearLayout actions = new LinearLayout(host); play = button("▶  Reanudar"); delete = button("Eliminar");
                LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, dp(host, 44), 1);
                left.setMargins(0, dp(host, 9), dp(host, 6), 0); actions.addView(play, left);
                LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(0, dp(host, 44), 1);
                right.setMargins(0, dp(host, 9), 0, 0); actions.addView(delete, right); info.addView(actions);
            }
        }
    }
}
