/*
 * Opens the detail screen for a history or favorite entry. It looks up the entry's stored title
 * and id in the active playlist SQLite catalog on a worker thread, then posts the result back to
 * the main thread. Collaborators are reached by reflection: fields and methods are found by name
 * up the class hierarchy, and entities are built by turning a cursor row into JSON and parsing it
 * with Gson. An identity string (session generation, active profile id and parental-control
 * preferences) is captured before the work starts and checked again afterwards, so results are
 * dropped if the account or profile changed. rememberEpisode stores episode-to-series bindings,
 * which resolveContent checks first for series entries.
 */
package com.dorvera.tv.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Method;
import java.text.Normalizer;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Navigation355 {
    /**
     * Resolution results are posted here so Toasts and screen launches run on the main looper's
     * thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs tasks one at a time in submission order. Once one task is running and
     * eight are waiting, execute throws RejectedExecutionException, which both public methods
     * catch.
     */
    private static final java.util.concurrent.ThreadPoolExecutor IO =
        new java.util.concurrent.ThreadPoolExecutor(1, 1, 30L, java.util.concurrent.TimeUnit.SECONDS,
            new java.util.concurrent.ArrayBlockingQueue<>(8));
    /**
     * Holds the token of each activity's latest openHistory request. Weak keys let a finished
     * activity be collected, and the synchronized wrapper covers access from more than one thread.
     */
    private static final Map<Activity, Object> REQUESTS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Matches an episode marker plus everything after it, so replaceFirst leaves only the series
     * name. For example, "Serie - S01E05 Final" becomes "Serie", and "Show 2x07" becomes "Show".
     */
    private static final Pattern EPISODE = Pattern.compile(
        "(?iu)\\s*(?:[-–—:|]\\s*)?"
            + "(?:(?:t(?:emporada)?|s(?:eason)?)\\s*\\d+\\s*[._:/\\- ·]*e(?:p(?:isodio|isode)?)?\\s*\\d+|"
            + "\\d{1,2}\\s*[xX]\\s*\\d{1,3})\\b.*$");
    /**
     * Matches a year from 1900 to 2099 in parentheses; group 1 holds the four digits.
     */
    private static final Pattern YEAR = Pattern.compile("\\(\\s*((?:19|20)\\d{2})\\s*\\)");
    private static final Pattern MARKS = Pattern.compile("\\p{M}");
    private static final Pattern BRACKETS = Pattern.compile("\\[[^\\]]*\\]");
    /**
     * Quality, source and language tags that normalize blanks out as whole words. It runs after
     * lowercasing, so lowercase alternatives are enough.
     */
    private static final Pattern QUALIFIERS = Pattern.compile(
        "\\b(?:2160p|1080p|720p|4k|uhd|fhd|hd|sd|hdts|hdtc|bluray|webrip|web-dl|webdl|camrip|latino|castellano|dual|multi|sub|subtitulado|espanol|h264|h265)\\b");
    /**
     * Matches any character that is not a letter or digit; normalize deletes these so spacing and
     * punctuation never affect comparison.
     */
    private static final Pattern SEPARATORS = Pattern.compile("[^\\p{L}\\p{N}]");

    private Navigation355() {}

    /**
     * Walks from the runtime class up through its superclasses, trying each declared method with
     * this name and argument count. An IllegalArgumentException from a type mismatch moves on to
     * the next candidate, while other invocation failures propagate. If nothing accepts the
     * arguments, it throws NoSuchMethodException.
     */
    private static Object invoke(Object target, String name, Object... values) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterTypes().length == values.length)
                    try { m.setAccessible(true); return m.invoke(target, values); } catch (IllegalArgumentException ignored) {}
        throw new NoSuchMethodException(name);
    }

    /**
     * Returns the first declared field with this name found walking upward. It returns null for a
     * null target or when no class declares the field, which callers cannot tell apart from a null
     * field value.
     */
    private static Object readField(Object target, String name) {
        if (target == null) return null;
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
            try { java.lang.reflect.Field f = c.getDeclaredField(name); f.setAccessible(true); return f.get(target); }
            catch (Exception ignored) {}
        return null;
    }

    /**
     * Stops after the first successful assignment; if no field accepts the value, nothing happens.
     */
    private static void writeField(Object target, String name, Object value) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
            try { java.lang.reflect.Field f = c.getDeclaredField(name); f.setAccessible(true); f.set(target, value); return; }
            catch (Exception ignored) {}
    }

    /**
     * Returns "" for a null result or any failure, so callers can compare and match on the text
     * without null checks.
     */
    private static String readText(Object target, String name) {
        try { Object value = invoke(target, name); return value == null ? "" : String.valueOf(value); }
        catch (Exception ignored) { return ""; }
    }

    /**
     * Tries the value itself, then an "activity" field, then getActivity(), then recurses through
     * the this$0 outer-instance field. The self-reference check stops a loop when the outer object
     * is the same object.
     */
    private static Activity findActivity(Object value) {
        if (value instanceof Activity) return (Activity) value;
        Object activity = readField(value, "activity");
        if (activity instanceof Activity) return (Activity) activity;
        try {
            activity = invoke(value, "getActivity");
            if (activity instanceof Activity) return (Activity) activity;
        } catch (Exception ignored) {}
        Object outer = readField(value, "this$0");
        return outer == value || outer == null ? null : findActivity(outer);
    }

    private static Object session(Context context) throws Exception {
        return Class.forName("com.dorvera.tv.utils.SessionManager")
            .getConstructor(Context.class).newInstance(context.getApplicationContext());
    }

    /**
     * Compares the server, username and password captured on the activity's xtreamService with
     * snapshot indices 0 to 2 of the current session. A missing service or any exception gives
     * false, so openHistory refuses to proceed.
     */
    private static boolean hostCurrent(Activity activity) {
        try {
            Object service = readField(activity, "xtreamService");
            if (service == null) return false;
            String[] snapshot = IptvRequest354.snapshot(session(activity));
            return Objects.equals(readField(service, "snapshotServer"), snapshot[0])
                && Objects.equals(readField(service, "snapshotUsername"), snapshot[1])
                && Objects.equals(readField(service, "snapshotPassword"), snapshot[2]);
        } catch (Exception ignored) { return false; }
    }

    /**
     * The TreeMap sorts preference keys so equal settings always yield the same string. Changing
     * the session generation, the profile or any parental-control value makes a captured identity
     * stale.
     */
    private static String identity(Context context) throws Exception {
        Object session = session(context);
        SharedPreferences preferences = context.getSharedPreferences("parental_control", Context.MODE_PRIVATE);
        Map<String, ?> values = new TreeMap<>(preferences.getAll());
        return IptvRequest354.generation(session) + "|" + readText(session, "getActiveProfileId") + "|" + values.toString();
    }

    private static String stripEpisode(String value) {
        return EPISODE.matcher(value == null ? "" : value).replaceFirst("").trim();
    }

    /**
     * NFD plus removing combining marks makes accented letters equal to plain ones. For example,
     * "Película (2019) [1080p] Latino" loses its marks, the bracket, the year and "latino",
     * leaving "pelicula".
     */
    private static String normalize(String value) {
        String folded = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD);
        folded = MARKS.matcher(folded).replaceAll("").toLowerCase(Locale.ROOT);
        folded = BRACKETS.matcher(folded).replaceAll(" ");
        folded = YEAR.matcher(folded).replaceAll(" ");
        folded = QUALIFIERS.matcher(folded).replaceAll(" ");
        return SEPARATORS.matcher(folded).replaceAll("");
    }

    /**
     * A parenthesized year anywhere in the value wins. Otherwise the whole value must be a bare
     * year or a yyyy-mm-dd date, so "2019-05-01" gives "2019", while "Title 2019" gives "".
     */
    private static String year(String value) {
        if (value == null) return "";
        Matcher parenthesized = YEAR.matcher(value);
        if (parenthesized.find()) return parenthesized.group(1);
        return value.matches("(?:19|20)\\d{2}(?:-[0-9]{2}-[0-9]{2})?") ? value.substring(0, 4) : "";
    }

    /**
     * Returns "" when the column is absent from the projection or holds SQL NULL.
     */
    private static String value(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? "" : cursor.getString(index);
    }

    private static boolean matches(Cursor cursor, String title, String queryYear) {
        return matchesNormalized(cursor, normalize(title), queryYear);
    }

    /**
     * Normalized titles must be equal. The catalog year comes from releaseDate, falling back to a
     * parenthesized year in the name. A missing year on either side is accepted, so only two
     * known, different years reject: for "Dune (2021)" against releaseDate "1984-12-14", both
     * titles are "dune" but 2021 differs from 1984, giving false.
     */
    private static boolean matchesNormalized(Cursor cursor, String normalizedQuery, String queryYear) {
        String catalogTitle = value(cursor, "name");
        if (!normalize(catalogTitle).equals(normalizedQuery)) return false;
        String catalogYear = year(value(cursor, "releaseDate"));
        if (catalogYear.isEmpty()) catalogYear = year(catalogTitle);
        return queryYear.isEmpty() || catalogYear.isEmpty() || queryYear.equals(catalogYear);
    }

    /**
     * Copies each column into JSON under its column name, with integer columns as longs and all
     * others as strings. Gson then fills the entity class whose fields match those names.
     */
    private static Object toEntity(Cursor cursor, boolean series) throws Exception {
        JSONObject row = new JSONObject();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String name = cursor.getColumnName(i);
            if (cursor.isNull(i)) row.put(name, JSONObject.NULL);
            else if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) row.put(name, cursor.getLong(i));
            else row.put(name, cursor.getString(i));
        }
        Class<?> gson = Class.forName("com.google.gson.Gson");
        Object instance = gson.getConstructor().newInstance();
        return gson.getMethod("fromJson", String.class, Class.class).invoke(instance, row.toString(),
            Class.forName("com.dorvera.tv.data.local." + (series ? "SeriesEntity" : "MovieEntity")));
    }

    /**
     * Tries three lookups in order: an episode binding to its parent series, the stored id, then a
     * unique title match. Each candidate must also pass the title and year check. It returns null
     * on an identity change, an unsupported type, no unique match or a parental block.
     */
    private static Object resolveContent(Context context, Object favorite, String expectedIdentity) throws Exception {
        if (!expectedIdentity.equals(identity(context))) return null;
        String type = readText(favorite, "getContentType").toLowerCase(Locale.ROOT);
        String rawTitle = readText(favorite, "getContentName");
        // Episode entries resolve to their parent series, so both types search the series table.
        boolean series = type.equals("series") || type.equals("episode");
        if (!series && !type.equals("movie")) return null;

        String title = series ? stripEpisode(rawTitle) : rawTitle;
        String normalized = normalize(title);
        // A title made only of tags, years or punctuation normalizes to empty and cannot be
        // matched.
        if (normalized.isEmpty()) return null;
        String queryYear = year(title);
        String id = readText(favorite, "getContentId");
        String identityColumn = series ? "seriesId" : "streamId";
        String table = series ? "series" : "movies";

        // A missing catalog file gives null instead of attempting a read-only open.
        File databaseFile = context.getDatabasePath(PlaylistCatalogStore.getActiveDatabaseName(context));
        if (!databaseFile.isFile()) return null;
        Object match = null;
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(
            databaseFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY)) {
            if (series) {
                // An episode id maps to its parent series through the bindings stored by rememberEpisode.
                if (id.matches("[1-9][0-9]*")) {
                    JSONArray parents = episodeParents(context);
                    String account = PlaylistCatalogStore.identity(context);
                    // Scans newest first because rememberEpisode appends bindings. The first
                    // binding for this account and episode decides the outcome: the loop breaks
                    // even when that parent fails the title check, and the direct id lookup then
                    // runs.
                    for (int i = parents.length() - 1; i >= 0; i--) {
                        JSONObject binding = parents.optJSONObject(i);
                        if (binding == null || !account.equals(binding.optString("account"))
                            || !id.equals(binding.optString("episode"))) continue;
                        try (Cursor cursor = database.query("series", null, "seriesId = ?",
                            new String[]{binding.optString("parent")}, null, null, null, "1")) {
                            // The parent row is checked against the title saved in the binding,
                            // because the favorite's own title may name the episode.
                            if (cursor.moveToFirst() && matches(cursor, binding.optString("title"),
                                year(binding.optString("title")))) match = toEntity(cursor, true);
                        }
                        break;
                    }
                }
            }
            if (match == null && id.matches("[1-9][0-9]*")) {
                try (Cursor cursor = database.query(table, null, identityColumn + " = ?",
                    new String[]{id}, null, null, null, "1")) {
                    // The row found by id must also pass the title and year check, so an id that
                    // now belongs to other content is rejected.
                    if (cursor.moveToFirst() && matches(cursor, title, queryYear))
                        match = toEntity(cursor, series);
                }
            }
            // Title fallback: a row is accepted only when exactly one catalog row matches.
            if (match == null) {
                String uniqueId = null;
                int matches = 0;
                // An exact, case-insensitive name match. A limit of 2 is enough to tell one match
                // from several.
                try (Cursor cursor = database.query(table, null, "name = ? COLLATE NOCASE",
                    new String[]{title}, null, null, null, "2")) {
                    while (cursor.moveToNext()) {
                        if (matchesNormalized(cursor, normalized, queryYear)) {
                            uniqueId = value(cursor, identityColumn);
                            matches++;
                        }
                    }
                }
                // A full-table scan with fewer columns catches titles that differ only in tags or
                // punctuation. The series projection has no releaseDate, so their years come only
                // from the name. The scan stops at the second match.
                if (matches == 0) {
                    String[] columns = series ? new String[]{identityColumn, "name"}
                        : new String[]{identityColumn, "name", "releaseDate"};
                    try (Cursor cursor = database.query(table, columns, null, null, null, null, null)) {
                        while (cursor.moveToNext()) {
                            if (matchesNormalized(cursor, normalized, queryYear)) {
                                uniqueId = value(cursor, identityColumn);
                                if (++matches > 1) break;
                            }
                        }
                    }
                }
                // Reads the single matching row again with all columns so toEntity gets every
                // field.
                if (matches == 1) {
                    try (Cursor cursor = database.query(table, null, identityColumn + " = ?",
                        new String[]{uniqueId}, null, null, null, "1")) {
                        if (cursor.moveToFirst()) match = toEntity(cursor, series);
                    }
                }
            }
        }
        // Checks the identity again after the database work. An empty result from the parental
        // filter on the single-item list means the title is blocked.
        if (match == null || !expectedIdentity.equals(identity(context))) return null;
        java.util.List<?> resolved = (java.util.List<?>) Class.forName("com.dorvera.tv.utils.ParentalFilterHelper")
            .getMethod("filterContentList", Context.class, java.util.List.class)
            .invoke(null, context, Collections.singletonList(match));
        return resolved.isEmpty() ? null : match;
    }

    /**
     * Saves which series an episode belongs to, so later history entries for that episode can
     * reach its series. The parent id and title come from the detail's $series object, or else
     * from the activity intent.
     */
    public static void rememberEpisode(Object detail, Object episode) {
        Activity activity = findActivity(detail);
        if (activity == null || episode == null) return;
        Object series = readField(detail, "$series");
        // Without a series_id extra, the default 0 becomes "0", which the positive-integer check
        // below rejects.
        String parent = series == null ? String.valueOf(activity.getIntent().getIntExtra("series_id", 0))
            : readText(series, "getSeriesId");
        String title = series == null ? activity.getIntent().getStringExtra("name") : readText(series, "getName");
        String episodeId = readText(episode, "getEpisodeId");
        // "[1-9][0-9]*" accepts only positive integers without leading zeros, rejecting empty,
        // zero and negative ids.
        if (!parent.matches("[1-9][0-9]*") || !episodeId.matches("[1-9][0-9]*") || title == null || title.trim().isEmpty()) return;
        String expected;
        try { expected = identity(activity); } catch (Exception ignored) { return; }
        Context context = activity.getApplicationContext();
        // When the queue is full, the binding is dropped silently.
        try { IO.execute(() -> {
            try {
                if (!expected.equals(identity(context))) return;
                File database = context.getDatabasePath(PlaylistCatalogStore.getActiveDatabaseName(context));
                if (!database.isFile()) return;
                try (SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getAbsolutePath(), null,
                        SQLiteDatabase.OPEN_READONLY);
                     Cursor cursor = db.query("series", null, "seriesId = ?", new String[]{parent}, null, null, null, "1")) {
                    // The binding is saved only if the parent row exists in the active catalog and
                    // its name matches the title.
                    if (!cursor.moveToFirst() || !matches(cursor, title, year(title))) return;
                }
                String account = PlaylistCatalogStore.identity(context);
                JSONArray current = episodeParents(context);
                JSONArray rebuilt = new JSONArray();
                // Keeps at most the last 199 earlier bindings and drops any earlier one for the
                // same account and episode, then appends the new one, so the list stays at 200 or
                // fewer. With 250 stored, indices 51 to 249 are copied and the new binding makes
                // 200.
                for (int i = Math.max(0, current.length() - 199); i < current.length(); i++) {
                    JSONObject binding = current.optJSONObject(i);
                    if (binding != null && (!account.equals(binding.optString("account"))
                            || !episodeId.equals(binding.optString("episode")))) rebuilt.put(binding);
                }
                rebuilt.put(new JSONObject()
                    .put("account", account)
                    .put("episode", episodeId)
                    .put("parent", parent)
                    .put("title", title));
                // The identity is checked one last time before writing, so a profile or account
                // switch during the task leaves the stored list untouched.
                if (expected.equals(identity(context))) context.getSharedPreferences("navigation355", Context.MODE_PRIVATE)
                    .edit().putString("episode_parents", rebuilt.toString()).apply();
            } catch (Exception ignored) {}
        }); } catch (java.util.concurrent.RejectedExecutionException ignored) {}
    }

    /**
     * Returns an empty array when nothing is stored or the stored text fails to parse.
     */
    private static JSONArray episodeParents(Context context) {
        try {
            return new JSONArray(context.getSharedPreferences("navigation355", Context.MODE_PRIVATE)
                .getString("episode_parents", "[]"));
        } catch (Exception ignored) { return new JSONArray(); }
    }

    /**
     * Checks the host and captures the identity on the calling thread, then resolves on IO and
     * delivers on the main thread. Only the newest request per activity is shown.
     */
    public static void openHistory(Object fragment, Object favorite) {
        Activity activity = findActivity(fragment);
        if (activity == null || favorite == null || activity.isFinishing() || activity.isDestroyed()) return;
        if (!hostCurrent(activity)) {
            Toast.makeText(activity, "Vuelve al inicio para abrir el catálogo de la cuenta seleccionada.",
                Toast.LENGTH_SHORT).show();
            return;
        }
        String expected;
        try { expected = identity(activity); } catch (Exception ignored) { return; }
        // A fresh token per call; a newer call replaces it, so the result of an older request
        // fails the identity comparison and is dropped.
        Object token = new Object();
        REQUESTS.put(activity, token);
        try { IO.execute(() -> {
            Object resolved = null;
            try { resolved = resolveContent(activity, favorite, expected); } catch (Exception ignored) {}
            Object finalResolved = resolved;
            MAIN.post(() -> {
                // Drops the result if a newer request took over or the activity is finishing or
                // destroyed.
                if (REQUESTS.get(activity) != token || activity.isFinishing() || activity.isDestroyed()) return;
                REQUESTS.remove(activity);
                try {
                    // The account, profile or host may have changed while the lookup ran, so both
                    // are checked again before showing anything.
                    if (!expected.equals(identity(activity)) || !hostCurrent(activity)) return;
                    if (finalResolved == null) {
                        Toast.makeText(activity, "No se encontró este título en el catálogo actual. Actualiza la lista e inténtalo.",
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    openDetail(activity, finalResolved, favorite);
                } catch (Exception ignored) {
                    Toast.makeText(activity, "No se pudo abrir el detalle. Vuelve a intentarlo.", Toast.LENGTH_SHORT).show();
                }
            });
        }); } catch (java.util.concurrent.RejectedExecutionException ignored) {
            // Removes the token so a rejected request leaves no pending entry.
            REQUESTS.remove(activity);
            Toast.makeText(activity, "Espera un momento y vuelve a intentarlo.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * MainActivity gets the resume position through its fields and then its own open method. Other
     * activities start the matching Tv detail activity through its static Companion. For series,
     * the favorite's content id is passed as the active episode id.
     */
    private static void openDetail(Activity activity, Object entity, Object favorite) throws Exception {
        boolean series = entity.getClass().getSimpleName().equals("SeriesEntity");
        boolean mobile = activity.getClass().getName().equals("com.dorvera.tv.ui.home.MainActivity");
        if (mobile) {
            int resume = 0;
            // Negative progress is clamped to 0, and unparsable progress stays 0.
            try { resume = Math.max(0, Integer.parseInt(readText(favorite, "getProgressSeconds"))); }
            catch (Exception ignored) {}
            writeField(activity, "pendingResumeSeconds", resume);
            writeField(activity, "pendingOpenResumeDetail", false);
            invoke(activity, series ? "openSeriesDetail" : "openMovieDetail", entity);
            return;
        }
        String type = series ? "Series" : "Movie";
        Object companion = Class.forName("com.dorvera.tv.ui.tv.Tv" + type + "DetailActivity")
            .getField("Companion").get(null);
        if (series) {
            int activeEpisodeId = 0;
            try { activeEpisodeId = Integer.parseInt(readText(favorite, "getContentId")); } catch (Exception ignored) {}
            // activeEpisodeId is 0 when the favorite's content id is not numeric.
            invoke(companion, "start", activity, entity, activeEpisodeId);
        } else {
            invoke(companion, "start", activity, entity);
        }
    }
}
