/*
 * Builds a ranked list of at most 20 similar movies or series for the title a detail fragment is
 * showing, reading the local catalog database read-only. local() finds the scope, kind and id of
 * the selected title by reflection on the fragment and its owner. It then runs up to three
 * candidate queries (same category, matching genres, whole catalog) and scores each row by shared
 * genres, shared title words, category, rating, artwork and year, keeping the best 72 in a heap.
 * Survivors are reloaded as entity objects through Gson, passed through
 * ParentalFilterHelper.filterContentList and deduplicated by title, then cached per scope and
 * title. refresh() schedules Pending tasks on one background thread that retry local() and post
 * rows to a card view, while clear() bumps a generation counter so in-flight results are not
 * cached.
 */
package com.dorvera.tv.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Títulos similares calculados bajo demanda a partir del catálogo local. */
public final class Similar359 {
    /**
     * LIMIT caps the returned list, POOL caps the candidate heap, and QUERY_LIMIT caps the rows
     * read by each of the three candidate queries, so one call scores at most 720 rows.
     */
    private static final int LIMIT = 20, POOL = 72, QUERY_LIMIT = 240;
    /**
     * YEAR matches four-digit years from 1900 to 2099; SEPARATORS splits genre strings such as
     * "Action, Drama / Crime".
     */
    private static final Pattern SPACES = Pattern.compile("\\s+"), SEPARATORS = Pattern.compile("[,&/|;]"), YEAR = Pattern.compile("(?:19|20)[0-9]{2}");
    /**
     * Tokens in STOP are dropped from title words and title keys, so release tags and language
     * labels do not count as shared words.
     */
    private static final Set<String> STOP = new HashSet<>(Arrays.asList("the", "una", "para", "del", "los", "las", "and", "latino", "castellano", "pelicula", "peliculas", "serie", "series", "temporada", "season", "1080p", "720p", "2160p", "fhd", "uhd", "dual", "subtitulado"));
    /**
     * Access-ordered map that evicts the least recently used entry past 24; it is not synchronized
     * itself, so every access holds the Similar359 class lock.
     */
    private static final Map<String, Entry> CACHE = new LinkedHashMap<String, Entry>(24, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Similar359.Entry> eldest) { return size() > 24; }
    };
    /**
     * Caches the parsed genre set per raw genre string, bounded at 128 entries; wrapped in a
     * synchronized map because it is read from the background thread and cleared from clear().
     */
    private static final Map<String, Set<String>> GENRES = Collections.synchronizedMap(new LinkedHashMap<String, Set<String>>(64, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Set<String>> eldest) { return size() > 128; }
    });
    /**
     * At most one Pending per card view; weak keys let a discarded view drop its entry, and every
     * access holds the class lock.
     */
    private static final Map<View, Pending> PENDING = new WeakHashMap<>();
    /**
     * One worker thread runs every Pending task in turn, at slightly below normal priority.
     */
    private static final ScheduledThreadPoolExecutor WAIT = new ScheduledThreadPoolExecutor(1, runnable -> {
        Thread thread = new Thread(runnable, "Dorvera-similar-ready");
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    });
    /**
     * Orders ascending by score, then by numeric id, so the heap's head is the weakest candidate
     * and equal scores have a fixed order.
     */
    private static final Comparator<Candidate> SCORE = (left, right) -> {
        int score = Double.compare(left.score, right.score);
        return score == 0 ? Long.compare(left.numericId, right.numericId) : score;
    };
    /**
     * Bumped by clear(); local() compares it before caching so a result computed across a clear is
     * returned but not stored.
     */
    private static volatile long generation;
    /**
     * Gson instance, fromJson method and the two entity classes are resolved once by entity();
     * gson is written last and tested first.
     */
    private static volatile Object gson;
    private static volatile Method fromJson;
    private static volatile Class<?> movieClass, seriesClass;

    private Similar359() { }

    static { WAIT.setRemoveOnCancelPolicy(true); }

    /**
     * Reads a field by name, searching the object's class and then each superclass, so inherited
     * private fields are found.
     */
    private static Object get(Object object, String name) {
        if (object == null) return null;
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException ignored) {
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Calls a public no-argument getter and returns its value as text; a missing method, a thrown
     * exception or a null value all give "".
     */
    private static String text(Object object, String method) {
        if (object == null) return "";
        try {
            Method getter = object.getClass().getMethod(method);
            getter.setAccessible(true);
            Object value = getter.invoke(object);
            return value == null ? "" : String.valueOf(value);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Uses the object held in the fragment's this$0 field when present, otherwise the fragment
     * itself, as the place to look for the title and context.
     */
    private static Object owner(Object fragment) {
        Object activity = get(fragment, "this$0");
        return activity != null ? activity : fragment;
    }

    /**
     * The owner is used directly if it is a Context; otherwise its activity field is tried, and
     * null means no context could be found.
     */
    private static Context context(Object fragment) {
        Object owner = owner(fragment);
        if (owner instanceof Context) return (Context) owner;
        Object activity = get(owner, "activity");
        return activity instanceof Context ? (Context) activity : null;
    }

    /**
     * Looks on the fragment first ($movie, then $series), then on the owner (movie, then series);
     * the first non-null field wins.
     */
    private static Object selected(Object fragment) {
        Object content = get(fragment, "$movie");
        if (content == null) content = get(fragment, "$series");
        if (content == null) content = get(owner(fragment), "movie");
        if (content == null) content = get(owner(fragment), "series");
        return content;
    }

    /**
     * Treated as a series if the selection has a series id or if either class name contains
     * "Series"; anything else is handled as a movie.
     */
    private static boolean series(Object fragment) {
        return !text(selected(fragment), "getSeriesId").isEmpty()
                || fragment.getClass().getName().contains("Series")
                || owner(fragment).getClass().getName().contains("Series");
    }

    /**
     * The id comes from the getter, then from a numeric field on the fragment or owner, then from
     * the activity intent extra, each tried only if the previous gave nothing.
     */
    private static String id(Object fragment, boolean series) {
        Object content = selected(fragment);
        String value = text(content, series ? "getSeriesId" : "getStreamId");
        if (value.isEmpty()) {
            Object boxed = get(fragment, series ? "$seriesId" : "$streamId");
            if (boxed == null) boxed = get(owner(fragment), series ? "seriesId" : "streamId");
            if (boxed instanceof Number) value = String.valueOf(boxed);
        }
        if (value.isEmpty() && owner(fragment) instanceof Activity) {
            int fallback = ((Activity) owner(fragment)).getIntent().getIntExtra(series ? "series_id" : "stream_id", 0);
            if (fallback > 0) value = String.valueOf(fallback);
        }
        // Only positive decimal ids without leading zeros pass, so "0", "007" and "-3" all become
        // "".
        return value.matches("[1-9][0-9]*") ? value : "";
    }

    /**
     * The scope key is whatever Content353.scopeKey returns for the context; a failed call gives
     * "", which valid() rejects.
     */
    private static String scope(Context ctx) {
        try {
            Class<?> scheduler = Class.forName("com.dorvera.tv.utils.Content353");
            return String.valueOf(scheduler.getMethod("scopeKey", Context.class).invoke(null, ctx));
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Valid only when the context still reports the same scope as when the work began and, for an
     * activity, it is neither finishing nor destroyed.
     */
    private static boolean valid(Context ctx, String expected) {
        if (ctx == null || expected.isEmpty() || !expected.equals(scope(ctx))) return false;
        if (ctx instanceof Activity) {
            Activity activity = (Activity) ctx;
            if (activity.isFinishing() || activity.isDestroyed()) return false;
        }
        return true;
    }

    /**
     * Opens the file PlaylistCatalogStore names as active, read-only; a missing file throws so
     * local() returns an empty list.
     */
    private static SQLiteDatabase database(Context ctx) throws Exception {
        Class<?> store = Class.forName("com.dorvera.tv.utils.PlaylistCatalogStore");
        String name = (String) store.getMethod("getActiveDatabaseName", Context.class).invoke(null, ctx);
        File file = ctx.getDatabasePath(name);
        if (!file.isFile()) throw new IllegalStateException("Catalog not ready");
        return SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    /**
     * A missing column or SQL NULL both read as "".
     */
    private static String value(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? "" : cursor.getString(index);
    }

    /**
     * Strips accents by decomposing and dropping combining marks, lowercases, and collapses every
     * run of non-alphanumerics into one space, e.g. "¡Acción, Épica!" becomes "accion epica".
     */
    private static String norm(String raw) {
        String text = Normalizer.normalize(raw == null ? "" : raw, Normalizer.Form.NFD);
        StringBuilder value = new StringBuilder(text.length());
        boolean space = true;
        for (int index = 0; index < text.length(); index++) {
            char character = Character.toLowerCase(text.charAt(index));
            int type = Character.getType(character);
            if (type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK) continue;
            if (Character.isLetterOrDigit(character)) { value.append(character); space = false; }
            else if (!space) { value.append(' '); space = true; }
        }
        // The loop may leave one trailing space after a final separator; it is removed here so
        // keys compare equal.
        if (value.length() > 0 && value.charAt(value.length() - 1) == ' ') value.setLength(value.length() - 1);
        return value.toString();
    }

    /**
     * Keeps words longer than two characters that contain a letter and are not in STOP, e.g. "The
     * Matrix 1999" gives {"matrix"}.
     */
    private static Set<String> tokens(String raw) {
        Set<String> result = new HashSet<>();
        for (String token : SPACES.split(norm(raw))) {
            boolean alphabetic = false;
            for (int index = 0; !alphabetic && index < token.length(); index++) alphabetic = Character.isLetter(token.charAt(index));
            if (token.length() > 2 && alphabetic && !STOP.contains(token)) result.add(token);
        }
        return result;
    }

    /**
     * Maps Spanish and English genre names to one English key, e.g. "Acción" and "action" both
     * give "action"; unknown names are returned normalized.
     */
    private static String canonicalGenre(String raw) {
        String token = norm(raw);
        if (token.equals("action") || token.equals("accion")) return "action";
        if (token.equals("adventure") || token.equals("aventura") || token.equals("aventuras")) return "adventure";
        if (token.equals("comedy") || token.equals("comedia")) return "comedy";
        if (token.equals("crime") || token.equals("crimen") || token.equals("crimenes")) return "crime";
        if (token.equals("horror") || token.equals("terror")) return "horror";
        if (token.equals("mystery") || token.equals("misterio")) return "mystery";
        if (token.equals("animation") || token.equals("animacion")) return "animation";
        if (token.equals("family") || token.equals("familia") || token.equals("familiar")) return "family";
        if (token.equals("fantasy") || token.equals("fantasia")) return "fantasy";
        if (token.equals("sci fi") || token.equals("science fiction") || token.equals("ciencia ficcion")) return "sciencefiction";
        if (token.equals("documentary") || token.equals("documental")) return "documentary";
        if (token.equals("war") || token.equals("guerra") || token.equals("belica")) return "war";
        if (token.equals("history") || token.equals("historia")) return "history";
        return token;
    }

    /**
     * The returned set may be shared through the cache, so callers here only read it.
     */
    private static Set<String> genres(String raw) {
        if (raw.isEmpty()) return Collections.emptySet();
        Set<String> cached = GENRES.get(raw);
        if (cached != null) return cached;
        Set<String> result = new HashSet<>();
        for (String genre : SEPARATORS.split(raw)) {
            String canonical = canonicalGenre(genre);
            if (!canonical.isEmpty()) result.add(canonical);
        }
        GENRES.put(raw, result);
        return result;
    }

    /**
     * Accepts a comma decimal and clamps to 0..10, e.g. "7,5" gives 7.5 and "12" gives 10;
     * unparsable, NaN or infinite input gives 0.
     */
    private static double rating(String raw) {
        try {
            double value = Double.parseDouble(raw.replace(',', '.'));
            return Double.isNaN(value) || Double.isInfinite(value) ? 0.0 : Math.max(0.0, Math.min(10.0, value));
        } catch (Exception ignored) {
            return 0.0;
        }
    }

    /**
     * Returns the last year found, e.g. "2019 remake 2024" gives 2024, or 0 when there is none.
     */
    private static int year(String raw) {
        int result = 0;
        Matcher matcher = YEAR.matcher(raw);
        while (matcher.find()) result = Integer.parseInt(matcher.group());
        return result;
    }

    /**
     * Normalized title without STOP words, "hd" or "4k"; used both to dedupe results and to
     * confirm a reloaded row still has the expected name.
     */
    private static String titleKey(String raw) {
        StringBuilder value = new StringBuilder();
        for (String token : SPACES.split(norm(raw))) {
            if (!STOP.contains(token) && !token.equals("hd") && !token.equals("4k")) {
                if (value.length() > 0) value.append(' ');
                value.append(token);
            }
        }
        return value.toString();
    }

    /**
     * Copies one cursor row into JSON keyed by column name, keeping integers as longs and all
     * other values as strings.
     */
    private static JSONObject json(Cursor cursor) throws Exception {
        JSONObject object = new JSONObject();
        for (int index = 0; index < cursor.getColumnCount(); index++) {
            if (cursor.isNull(index)) object.put(cursor.getColumnName(index), JSONObject.NULL);
            else if (cursor.getType(index) == Cursor.FIELD_TYPE_INTEGER) object.put(cursor.getColumnName(index), cursor.getLong(index));
            else object.put(cursor.getColumnName(index), cursor.getString(index));
        }
        return object;
    }

    /**
     * Double-checked initialization under the class lock; because gson is volatile and assigned
     * last, a thread that sees it non-null also sees the method and classes.
     */
    private static Object entity(JSONObject row, boolean series) throws Exception {
        if (gson == null) synchronized (Similar359.class) {
            if (gson == null) {
                Class<?> gsonClass = Class.forName("com.google.gson.Gson");
                fromJson = gsonClass.getMethod("fromJson", String.class, Class.class);
                movieClass = Class.forName("com.dorvera.tv.data.local.MovieEntity");
                seriesClass = Class.forName("com.dorvera.tv.data.local.SeriesEntity");
                gson = gsonClass.getConstructor().newInstance();
            }
        }
        return fromJson.invoke(gson, row.toString(), series ? seriesClass : movieClass);
    }

    /**
     * The returned list comes from ParentalFilterHelper.filterContentList; an empty result is
     * treated as the title being hidden.
     */
    private static List<Object> filter(Context ctx, List<Object> values) throws Exception {
        Class<?> class359 = Class.forName("com.dorvera.tv.utils.ParentalFilterHelper");
        return (List<Object>) class359.getMethod("filterContentList", Context.class, List.class).invoke(null, ctx, values);
    }

    /**
     * Copies the recommendations map from ContentUi351 while holding that class's monitor, and
     * only when its accountScope equals this scope; any failure gives an empty map.
     */
    private static Map<String, Object> metadata(String scope) {
        try {
            Class<?> contentClass = Class.forName("com.dorvera.tv.utils.ContentUi351");
            synchronized (contentClass) {
                Field keyField = contentClass.getDeclaredField("accountScope");
                keyField.setAccessible(true);
                if (!scope.equals(keyField.get(null))) return Collections.emptyMap();
                Field recommendationField = contentClass.getDeclaredField("recommendations");
                recommendationField.setAccessible(true);
                return new HashMap<>((Map<String, Object>) recommendationField.get(null));
            }
        } catch (Exception ignored) {
            return Collections.emptyMap();
        }
    }

    @SuppressWarnings("unchecked")
    private static Object metadataFor(Map<String, Object> values, boolean series, String id, String title) {
        Object metadata = values.get((series ? "series:" : "movie:") + id);
        return metadata == null || !titleKey(text(metadata, "getContentName")).equals(titleKey(title)) ? null : metadata;
    }

    public static List<Object> local(Iterable<?> ignoredSource, Object fragment) {
        // Returns empty on the main thread so database work happens only off it; Pending.run calls
        // this from the WAIT thread.
        if (Looper.myLooper() == Looper.getMainLooper()) return Collections.emptyList();
        Context ctx = context(fragment);
        String expected = ctx == null ? "" : scope(ctx);
        boolean series = series(fragment);
        String id = id(fragment, series);
        if (!valid(ctx, expected) || id.isEmpty()) return Collections.emptyList();
        // Cache key joins scope, kind and id, e.g. "scopeA|movie:42".
        String key = expected + "|" + (series ? "series" : "movie") + ":" + id;
        // Snapshot taken before any work so a clear() during the queries prevents caching.
        long initialGeneration = generation;
        try (SQLiteDatabase database = database(ctx)) {
            String table = series ? "series" : "movies", idColumn = series ? "seriesId" : "streamId";
            String title, category, genreValue;
            int sourceYear;
            try (Cursor cursor = database.query(table, null, idColumn + " = ?", new String[]{id}, null, null, null, "1")) {
                // The source title must exist in the catalog and survive filter(); otherwise
                // nothing is suggested for it.
                if (!cursor.moveToFirst() || filter(ctx, Collections.singletonList(entity(json(cursor), series))).isEmpty()) return Collections.emptyList();
                title = value(cursor, "name"); category = value(cursor, "categoryId"); genreValue = value(cursor, "genre");
                sourceYear = year(value(cursor, "releaseDate") + " " + title);
            }
            Entry cached;
            synchronized (Similar359.class) { cached = CACHE.get(key); }
            // A cache hit still reloads each cached id so deleted, renamed or now-filtered rows
            // drop out.
            if (cached != null) return verified(ctx, database, cached.rows, series, id, expected);

            Map<String, Object> details = metadata(expected);
            Object selectedDetails = metadataFor(details, series, id, title);
            Object selection = selected(fragment);
            String selectedGenres = text(selection, "getGenre");
            // Catalog genre wins; the selected object's genre is only a fallback when the row has
            // none.
            if (genreValue.isEmpty() && !selectedGenres.isEmpty()) genreValue = selectedGenres;
            String tmdbValue = text(selectedDetails, "getTmdbGenres");
            // Genres from getTmdbGenres, when present, replace the catalog genres for scoring and
            // for the genre query.
            String profileGenres = tmdbValue.isEmpty() ? genreValue : tmdbValue;
            Set<String> sourceGenres = genres(profileGenres), sourceTitle = tokens(title), emitted = new HashSet<>();
            PriorityQueue<Candidate> best = new PriorityQueue<>(POOL + 1, SCORE);

            String imageColumn = series ? "cover" : "streamIcon";
            String[] imageProjection = {idColumn, "name", "categoryId", "genre", "rating", imageColumn};
            List<String> genreFilters = new ArrayList<>();
            StringBuilder genreSql = new StringBuilder();
            // Builds at most three LIKE clauses joined by OR from the raw genre parts, e.g.
            // "Action, Drama" gives two clauses.
            for (String part : SEPARATORS.split(profileGenres)) {
                String token = part.trim();
                // Empty parts, parts over 60 characters and parts beyond the third are skipped to
                // keep the SQL small.
                if (token.isEmpty() || token.length() > 60 || genreFilters.size() >= 3) continue;
                if (genreSql.length() > 0) genreSql.append(" OR ");
                // Backslash is escaped first so the escapes added for % and _ are not doubled; the
                // ESCAPE clause makes them literal.
                String escaped = token.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
                genreSql.append("genre LIKE ? ESCAPE '\\'"); genreFilters.add("%" + escaped + "%");
            }
            // 0: misma categoría, 1: géneros coincidentes, 2: todo el catálogo
            for (int query = 0; query < 3; query++) {
                // The category pass needs a category and the genre pass needs at least one clause;
                // the whole-catalog pass always runs.
                if (query == 0 && category.isEmpty()) continue;
                if (query == 1 && genreFilters.isEmpty()) continue;
                String where = query == 0 ? "categoryId = ?" : query == 1 ? genreSql.toString() : null;
                String[] arguments = query == 0 ? new String[]{category} : query == 1 ? genreFilters.toArray(new String[0]) : null;
                // Each pass reads the highest-rated rows first, then higher ids, capped at
                // QUERY_LIMIT.
                try (Cursor candidates = database.query(table, imageProjection, where, arguments, null, null,
                        "CAST(rating AS REAL) DESC," + idColumn + " DESC", String.valueOf(QUERY_LIMIT))) {
                    while (candidates.moveToNext()) {
                        String candidateId = value(candidates, idColumn);
                        // The emitted set makes a row seen in an earlier pass count only once, and
                        // the source title is skipped.
                        if (id.equals(candidateId) || !emitted.add(candidateId)) continue;
                        String candidateTitle = value(candidates, "name");
                        String candidateKey = titleKey(candidateTitle);
                        if (candidateKey.isEmpty()) continue;
                        Object candidateDetails = metadataFor(details, series, candidateId, candidateTitle);
                        String rawGenres = text(candidateDetails, "getTmdbGenres");
                        if (rawGenres.isEmpty()) rawGenres = value(candidates, "genre");
                        Set<String> candidateGenres = genres(rawGenres);
                        int shared = 0;
                        for (String genre : candidateGenres) if (sourceGenres.contains(genre)) shared++;
                        String comparableTitle = " " + norm(candidateTitle) + " ";
                        int titleShared = 0;
                        for (String token : sourceTitle) if (comparableTitle.contains(" " + token + " ")) titleShared++;
                        boolean sameCategory = !category.isEmpty() && category.equals(value(candidates, "categoryId"));
                        // Rejects rows with no shared genre and no shared word unless they share
                        // the category and at least one side has no genres.
                        if (shared == 0 && titleShared == 0 && (!sameCategory || (!sourceGenres.isEmpty() && !candidateGenres.isEmpty()))) continue;

                        double rating = rating(text(candidateDetails, "getTmdbRating"));
                        if (rating == 0.0) rating = rating(value(candidates, "rating"));
                        // Example: 1 shared genre, 1 shared word, same category gives 24 + 12 + 9
                        // = 45 before bonuses.
                        double score = shared * 24.0 + titleShared * 12.0 + (sameCategory ? 9 : 0);
                        // Adds 12 times shared over union, e.g. {action, crime} against {action,
                        // drama} adds 12 * 1 / 3 = 4.
                        if (!sourceGenres.isEmpty() && !candidateGenres.isEmpty()) score += (12.0 * shared)
                                / (sourceGenres.size() + candidateGenres.size() - shared);
                        int candidateYear = year(candidateTitle);
                        // Worth 3 for the same year and 0.2 less per year apart, reaching 0 at 15
                        // years; 0 when either year is unknown.
                        double yearBonus = sourceYear > 0 && candidateYear > 0 ? Math.max(0.0, 3.0 - Math.abs(sourceYear - candidateYear) * .2) : 0.0;
                        // Rating adds up to 24; a known rating below 5 costs 8, and having artwork
                        // adds 2.
                        score = score + rating * 2.4 + (rating > 0 && rating < 5.0 ? -8 : 0)
                                + (!value(candidates, imageColumn).isEmpty() ? 2 : 0) + yearBonus;
                        Candidate candidate = new Candidate(score, candidateId, candidateKey);
                        // The heap holds at most POOL entries; a newcomer enters only if it beats
                        // the weakest, which is then evicted.
                        if (best.size() < POOL || SCORE.compare(candidate, best.peek()) > 0) { best.add(candidate); if (best.size() > POOL) best.poll(); }
                    }
                }
            }

            List<Candidate> ordered = new ArrayList<>(best);
            // Sorted best first; entities() keeps this order.
            Collections.sort(ordered, SCORE.reversed());
            List<Object> result = entities(ctx, database, ordered, series, id, expected);
            // Checked again because the scope may change or the activity close while the queries
            // run.
            if (!valid(ctx, expected)) return Collections.emptyList();
            synchronized (Similar359.class) {
                // Stores the result only if clear() has not run since the snapshot; an empty
                // result is cached too.
                if (initialGeneration == generation) CACHE.put(key, new Entry(result));
            }
            return result;
        } catch (Exception ignored) {
            return Collections.emptyList();
        }
    }

    /**
     * Loads every candidate in one IN query with one placeholder per id, at most 72 from local()
     * and 20 from verified().
     */
    private static List<Object> entities(Context ctx, SQLiteDatabase database, List<Candidate> candidates, boolean series, String id, String expected) throws Exception {
        List<Object> entities = new ArrayList<>();
        if (candidates.isEmpty()) return entities;
        String idColumn = series ? "seriesId" : "streamId";
        String[] arguments = new String[candidates.size()];
        StringBuilder placeholders = new StringBuilder();
        for (int index = 0; index < candidates.size(); index++) {
            arguments[index] = candidates.get(index).id;
            if (index > 0) placeholders.append(',');
            placeholders.append('?');
        }
        Map<String, Object> rows = new HashMap<>();
        try (Cursor cursor = database.query(series ? "series" : "movies", null, idColumn + " IN (" + placeholders + ")", arguments, null, null, null)) {
            while (cursor.moveToNext()) rows.put(value(cursor, idColumn), entity(json(cursor), series));
        }
        for (Candidate candidate : candidates) {
            Object row = rows.get(candidate.id);
            // Keeps candidates in ranked order, dropping missing rows, the source id and rows
            // whose current name no longer matches the scored title key.
            if (row != null && !candidate.id.equals(id) && candidate.title.equals(titleKey(text(row, "getName")))) entities.add(row);
        }
        // Filters the rows, then keeps the first row per title key, stopping at LIMIT.
        List<Object> visible = filter(ctx, entities), result = new ArrayList<>();
        Set<String> names = new HashSet<>();
        for (Object row : visible) {
            String name = titleKey(text(row, "getName"));
            if (names.add(name)) { result.add(row); if (result.size() == LIMIT) break; }
        }
        return valid(ctx, expected) ? result : Collections.emptyList();
    }

    /**
     * Rebuilds candidates from cached rows with descending ranks (20, 19, ...) so entities()
     * revalidates them in their cached order.
     */
    private static List<Object> verified(Context ctx, SQLiteDatabase database, List<Object> cached, boolean series, String id, String expected) throws Exception {
        List<Candidate> identities = new ArrayList<>();
        int rank = LIMIT;
        for (Object row : cached) identities.add(new Candidate(rank--, text(row, series ? "getSeriesId" : "getStreamId"), titleKey(text(row, "getName"))));
        return entities(ctx, database, identities, series, id, expected);
    }

    /**
     * Schedules a background load for a card when no cached result exists yet; the callback
     * receives the rows on the view's thread.
     */
    public static void refresh(Iterable<?> ignored, Object fragment, View card, Consumer<List<Object>> apply) {
        if (card == null || apply == null) return;
        Context ctx = context(fragment); String expected = ctx == null ? "" : scope(ctx); boolean series = series(fragment); String id = id(fragment, series);
        if (!valid(ctx, expected) || id.isEmpty()) return;
        String key = expected + "|" + (series ? "series" : "movie") + ":" + id;
        synchronized (Similar359.class) {
            Pending existing = PENDING.get(card); Entry cached = CACHE.get(key);
            // A cache hit cancels any pending work for this card and schedules nothing.
            if (cached != null) { if (existing != null) existing.cancel(); PENDING.remove(card); return; }
            // The same title is already pending for this card, so the existing task is kept.
            if (existing != null && existing.key.equals(key)) return;
            // At most eight cards may wait at once; a new card beyond that is ignored, but a card
            // already waiting may switch titles.
            if (PENDING.size() >= 8 && existing == null) return;
            if (existing != null) existing.cancel();
            // Replaces the card's entry before scheduling so the older task, if it still runs,
            // fails current() and stops.
            Pending pending = new Pending(ctx, expected, key, fragment, card, apply); PENDING.put(card, pending); pending.schedule(200L);
        }
    }

    /**
     * Bumping generation under the same lock as CACHE stops any running local() from storing a
     * result computed before the clear.
     */
    public static void clear() {
        synchronized (Similar359.class) {
            generation++;
            CACHE.clear();
        }
        GENRES.clear();
    }

    /**
     * Id parsed as a number only for tie-breaking in SCORE; a non-numeric id sorts as 0.
     */
    private static final class Candidate {
        final double score; final String id, title; final long numericId;
        Candidate(double score, String id, String title) { this.score = score; this.id = id; this.title = title; long parsed; try { parsed = Long.parseLong(id); } catch (Exception ignored) { parsed = 0; } numericId = parsed; }
    }

    private static final class Entry {
        final long at = SystemClock.elapsedRealtime();
        final List<Object> rows;
        /**
         * Copies the list so later changes to the caller's list do not alter the cache.
         */
        Entry(List<Object> values) { rows = new ArrayList<>(values); }
    }

    /**
     * One retrying load for one card, keyed to one title; the context and view are held weakly.
     */
    private static final class Pending implements Runnable {
        final WeakReference<Context> context;
        final WeakReference<View> target;
        final String expected, key;
        final Object loader;
        final Consumer<List<Object>> apply;
        ScheduledFuture<?> future;
        int attempts;

        Pending(Context ctx, String expected, String key, Object loader, View card, Consumer<List<Object>> apply) {
            this.context = new WeakReference<>(ctx); this.expected = expected; this.key = key; this.loader = loader;
            this.target = new WeakReference<>(card); this.apply = apply;
        }

        /**
         * A task is current only while its card is alive and still maps to this exact task.
         */
        boolean current() { View card = target.get(); synchronized (Similar359.class) { return card != null && PENDING.get(card) == this; } }
        /**
         * Removes the card's entry only if it still points to this task, so a newer task is never
         * removed.
         */
        void complete() { View card = target.get(); synchronized (Similar359.class) { if (card != null && PENDING.get(card) == this) PENDING.remove(card); } }
        /**
         * Passing false lets a run already in progress finish; that run then fails current().
         */
        void cancel() { if (future != null) future.cancel(false); }
        void schedule(long delayMillis) { future = WAIT.schedule(this, delayMillis, TimeUnit.MILLISECONDS); }

        @Override public void run() {
            View card = target.get(); Context ctx = context.get();
            // Stops on replacement, a lost card, a changed scope or after 16 attempts; after the
            // first attempt the card must also be attached to a window.
            if (!current() || card == null || !valid(ctx, expected) || ++attempts > 16 || (attempts > 1 && !card.isAttachedToWindow())) { complete(); return; }
            List<Object> rows = Similar359.local(Collections.emptyList(), loader);
            // Rows are applied on the view's thread after rechecking that the task is current, the
            // card is attached and the scope matches; complete() runs even if apply throws.
            if (!rows.isEmpty()) { card.post(() -> {
                try { if (current() && card.isAttachedToWindow() && valid(context.get(), expected)) apply.accept(rows); }
                finally { complete(); }
            }); return; }
            Entry cached; synchronized (Similar359.class) { cached = CACHE.get(key); }
            // An empty result that was cached ends the retries; otherwise the next try comes after
            // 200 ms for the first three attempts and 400 ms after, so the sixteenth runs about
            // 5.6 s after refresh().
            if (cached != null) complete(); else schedule(attempts < 4 ? 200L : 400L);
        }
    }
}
