/*
 * Finds a movie or series item and its numeric id inside an arbitrary object by reading fields and
 * getters reflectively, and works against the active catalog database opened read-only. norm,
 * tokens, genres and rating turn catalog text into comparable values; json and entity turn a
 * cursor row into a MovieEntity or SeriesEntity through Gson. verified re-checks candidate rows
 * against the database and passes them through ParentalFilterHelper. storeSimilar puts the result
 * of Content353.similar in CACHE and posts it to a view, then, under the class lock, removes the
 * key from PENDING and sets a one-minute RETRY time. The public clear, local and refresh pass
 * straight to Similar359.
 */
package com.dorvera.tv.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class Similar355 {
    /**
     * 10 × 60 × 1000 = 600,000 milliseconds, ten minutes.
     */
    private static final long TTL = 10L * 60L * 1000L;

    /**
     * Splits normalized text into words for tokens().
     */
    private static final Pattern SPACES =
            Pattern.compile("\\s+");

    /**
     * Splits a genre string at commas, slashes, pipes or semicolons, e.g. "Drama/Action, Comedy"
     * into parts that norm turns into "drama", "action", "comedy".
     */
    private static final Pattern GENRE_SEPARATORS =
            Pattern.compile("[,/|;]");

    /**
     * Words dropped by tokens(). They are compared after norm, so entries must stay lowercase and
     * accent-free.
     */
    private static final Set<String> STOP =
            new HashSet<>(Arrays.asList(
                    "the",
                    "una",
                    "para",
                    "del",
                    "los",
                    "las",
                    "and",
                    "latino",
                    "castellano",
                    "pelicula",
                    "peliculas",
                    "serie",
                    "series",
                    "temporada",
                    "season"
            ));

    /**
     * movieClass, seriesClass, fromJson and gson are filled lazily by entity() with double-checked
     * locking. gson is assigned last, so a thread that reads it as non-null through the volatile
     * field also sees the other three set.
     */
    private static volatile Class<?> movieClass;

    private static volatile Class<?> seriesClass;

    private static volatile Method fromJson;

    private static volatile Object gson;

    /**
     * Access-ordered map capped at 128 raw genre strings, evicting the least recently used. The
     * synchronized wrapper covers each single call, but genres() does get and put separately, so
     * two concurrent misses may both compute a set and the later put wins.
     */
    private static final Map<String, Set<String>> GENRES =
            Collections.synchronizedMap(
                    new LinkedHashMap<String, Set<String>>(
                            64,
                            .75f,
                            true
                    ) {
                        @Override
                        protected boolean removeEldestEntry(
                                Map.Entry<String, Set<String>> eldest
                        ) {
                            return size() > 128;
                        }
                    }
            );

    /**
     * Fixed pool of two threads with room for six queued tasks. With AbortPolicy, submitting while
     * both threads are busy and the queue is full throws RejectedExecutionException. Threads run
     * one step below normal priority.
     */
    private static final ThreadPoolExecutor NETWORK =
            new ThreadPoolExecutor(
                    2,
                    2,
                    30,
                    TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(6),
                    runnable -> {
                        Thread thread =
                                new Thread(
                                        runnable,
                                        "Dorvera-similar"
                                );

                        thread.setPriority(
                                Thread.NORM_PRIORITY - 1
                        );

                        return thread;
                    },
                    new ThreadPoolExecutor.AbortPolicy()
            );

    /**
     * Not instantiable; everything is static.
     */
    private Similar355() {
    }

    /**
     * Walks from the runtime class up the superclass chain and reads the first declared field with
     * that name, private ones included. Gives null for a null source, when no class declares the
     * name, when access fails, or when the field itself holds null; these cases cannot be told
     * apart.
     */
    private static Object get(
            Object source,
            String name
    ) {
        if (source == null) {
            return null;
        }

        Class<?> type =
                source.getClass();

        while (type != null) {
            try {
                Field field =
                        type.getDeclaredField(
                                name
                        );

                field.setAccessible(true);

                return field.get(
                        source
                );
            } catch (
                    NoSuchFieldException ignored
            ) {
                type =
                        type.getSuperclass();
            } catch (Exception ignored) {
                break;
            }
        }

        return null;
    }

    /**
     * Calls a public no-argument method, inherited ones included, and returns its value as text,
     * e.g. an Integer 42 as "42". A null source, a missing method, any invocation failure or a
     * null result all give "".
     */
    private static String text(
            Object source,
            String getter
    ) {
        if (source == null) {
            return "";
        }

        try {
            Method method =
                    source.getClass().getMethod(getter);

            Object value =
                    method.invoke(source);

            return value != null
                    ? String.valueOf(value)
                    : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Follows one this$0 link if present. The result is returned when it is a Context; otherwise
     * that object's "activity" field is used when it holds a Context, else null.
     */
    private static Context context(
            Object activity
    ) {
        Object owner =
                activity;

        Object outer =
                get(owner, "this$0");

        if (outer != null) {
            owner =
                    outer;
        }

        if (owner instanceof Context) {
            return (Context) owner;
        }

        Object value =
                get(owner, "activity");

        return value instanceof Context
                ? (Context) value
                : null;
    }

    /**
     * Follows at most one this$0 level and returns the argument itself when there is none.
     */
    private static Object owner(
            Object value
    ) {
        Object outer =
                get(value, "this$0");

        return outer != null
                ? outer
                : value;
    }

    /**
     * Lookup order is "$movie" and "$series" on the object itself, then "movie" and "series" on
     * its owner. A movie found earlier wins over a series set later in the chain.
     */
    private static Object selected(
            Object activity
    ) {
        Object value =
                get(
                        activity,
                        "$movie"
                );

        if (value == null) {
            value =
                    get(
                            activity,
                            "$series"
                    );
        }

        if (value == null) {
            value =
                    get(
                            owner(activity),
                            "movie"
                    );
        }

        return value != null
                ? value
                : get(
                owner(activity),
                "series"
        );
    }

    /**
     * True when the selected item has a non-empty getSeriesId. Also true whenever the class name
     * of the object or of its owner contains "Series", even with no item selected.
     */
    private static boolean series(
            Object activity
    ) {
        return !text(
                selected(activity),
                "getSeriesId"
        ).isEmpty()
                || activity
                .getClass()
                .getName()
                .contains("Series")
                || owner(activity)
                .getClass()
                .getName()
                .contains("Series");
    }

    /**
     * Id sources in order: the selected item's getSeriesId or getStreamId, then a Number in
     * "$seriesId"/"$streamId" on the object or "seriesId"/"streamId" on its owner, then a positive
     * int extra on the owner Activity's intent. Only positive decimal ids without a leading zero
     * are returned: "42" passes, while "0", "007", "-5" and "12a" become "".
     */
    private static String resolveId(
            Object activity,
            boolean series
    ) {
        String value =
                text(
                        selected(activity),
                        series
                                ? "getSeriesId"
                                : "getStreamId"
                );

        if (value.isEmpty()) {
            Object fallback =
                    get(
                            activity,
                            series
                                    ? "$seriesId"
                                    : "$streamId"
                    );

            if (fallback == null) {
                fallback =
                        get(
                                owner(activity),
                                series
                                        ? "seriesId"
                                        : "streamId"
                        );
            }

            // Only Number fallbacks are used; a field holding an id as a String is ignored here.
            if (fallback instanceof Number) {
                value =
                        String.valueOf(fallback);
            }
        }

        if (value.isEmpty()
                && owner(activity) instanceof Activity) {
            int id =
                    ((Activity) owner(activity))
                            .getIntent()
                            .getIntExtra(
                                    series
                                            ? "series_id"
                                            : "stream_id",
                                    0
                            );

            if (id > 0) {
                value =
                        String.valueOf(id);
            }
        }

        return value.matches("[1-9][0-9]*")
                ? value
                : "";
    }

    /**
     * False for a null context, an empty scope, or a scope differing from
     * Content353.scopeKey(context). By operator precedence the return reads as "not an Activity,
     * or (not finishing and not destroyed)", so non-Activity contexts pass once the scope matches.
     */
    private static boolean valid(
            Context context,
            String scope
    ) {
        if (context == null
                || scope.isEmpty()
                || !scope.equals(
                Content353.scopeKey(
                        context
                )
        )) {
            return false;
        }

        return !(context
                instanceof Activity)
                || !((Activity) context)
                .isFinishing()
                && !((Activity) context)
                .isDestroyed();
    }

    /**
     * Resolves the database name reflectively through
     * PlaylistCatalogStore.getActiveDatabaseName(context) and opens that file read-only. A missing
     * file throws IllegalStateException, and reflection failures propagate as exceptions. The
     * caller must close the returned database.
     */
    private static SQLiteDatabase database(
            Context context
    ) throws Exception {
        Class<?> type =
                Class.forName(
                        "com.dorvera.tv.utils.PlaylistCatalogStore"
                );

        File file =
                context.getDatabasePath(
                        (String) type
                                .getMethod(
                                        "getActiveDatabaseName",
                                        Context.class
                                )
                                .invoke(
                                        null,
                                        context
                                )
                );

        if (!file.isFile()) {
            throw new IllegalStateException(
                    "Catalog not ready"
            );
        }

        return SQLiteDatabase.openDatabase(
                file.getPath(),
                null,
                SQLiteDatabase.OPEN_READONLY
        );
    }

    /**
     * Gives "" both for a column absent from the cursor and for an SQL NULL.
     */
    private static String value(
            Cursor cursor,
            String column
    ) {
        int index =
                cursor.getColumnIndex(
                        column
                );

        return index >= 0
                && !cursor.isNull(index)
                ? cursor.getString(index)
                : "";
    }

    /**
     * Expects non-null text. NFD splits accented letters into a base letter plus marks, and the
     * marks are dropped. Only a–z and 0–9 are kept after lowercasing; every run of other
     * characters becomes one space, leading runs vanish because space starts true, and a trailing
     * space is cut. Example: "Amélie (2001)!" gives "amelie 2001". Letters outside a–z, such as
     * Cyrillic, act as separators.
     */
    private static String norm(
            String value
    ) {
        String normalized =
                Normalizer.normalize(
                        value,
                        Normalizer.Form.NFD
                );

        StringBuilder output =
                new StringBuilder(
                        normalized.length()
                );

        boolean space =
                true;

        for (
                int i = 0;
                i < normalized.length();
                i++
        ) {
            char c =
                    Character.toLowerCase(
                            normalized.charAt(i)
                    );

            int type =
                    Character.getType(c);

            if (type == Character.NON_SPACING_MARK
                    || type
                    == Character.COMBINING_SPACING_MARK) {
                continue;
            }

            if (
                    c >= 'a'
                            && c <= 'z'
                            || c >= '0'
                            && c <= '9'
            ) {
                output.append(c);
                space =
                        false;
            } else if (!space) {
                output.append(' ');
                space =
                        true;
            }
        }

        if (output.length() > 0
                && output.charAt(
                output.length() - 1
        ) == ' ') {
            output.setLength(
                    output.length()
                            - 1
            );
        }

        return output.toString();
    }

    /**
     * Keeps words longer than two characters that are not in STOP and contain at least one letter,
     * each stored with a leading and trailing space. Example: "The Matrix Reloaded 2003" gives "
     * matrix " and " reloaded ". Empty input splits to one empty word, which is dropped, giving an
     * empty set.
     */
    private static Set<String> tokens(
            String value
    ) {
        Set<String> result =
                new HashSet<>();

        for (String token
                : SPACES.split(
                norm(value)
        )) {
            if (token.length() <= 2
                    || STOP.contains(token)) {
                continue;
            }

            boolean letter =
                    false;

            for (int i = 0;
                 i < token.length(); i++) {
                if (token.charAt(i)
                        >= 'a'
                        && token.charAt(i)
                        <= 'z') {
                    letter =
                            true;
                    break;
                }
            }

            if (letter) {
                result.add(
                        " "
                                + token
                                + " "
                );
            }
        }

        return result;
    }

    /**
     * Empty input returns the shared immutable empty set. Other results are cached by the raw
     * string and the cached set itself is returned, so callers must not modify it.
     */
    private static Set<String> genres(
            String value
    ) {
        if (value.isEmpty()) {
            return Collections.emptySet();
        }

        Set<String> cached =
                GENRES.get(value);

        if (cached != null) {
            return cached;
        }

        Set<String> result =
                new HashSet<>();

        for (String part
                : GENRE_SEPARATORS.split(
                value
        )) {
            String normalized =
                    norm(part);

            if (!normalized.isEmpty()) {
                result.add(
                        normalized
                );
            }
        }

        GENRES.put(
                value,
                result
        );

        return result;
    }

    /**
     * Accepts a comma as decimal mark and clamps ordinary numbers to 0..10: "7,5" gives 7.5, "12"
     * gives 10, "-1" gives 0. A null or unparseable value gives 0.
     */
    private static double rating(
            String value
    ) {
        try {
            return Math.max(
                    0D,
                    Math.min(
                            10D,
                            Double.parseDouble(
                                    value.replace(
                                            ',',
                                            '.'
                                    )
                            )
                    )
            );
        } catch (Exception ignored) {
            return 0D;
        }
    }

    /**
     * Builds one JSON object for the cursor's current row keyed by column name. INTEGER columns
     * become longs and NULL becomes JSONObject.NULL; every other type goes through getString, so
     * floats arrive as text. A repeated column name keeps the later value.
     */
    private static JSONObject json(
            Cursor cursor
    ) throws Exception {
        JSONObject object =
                new JSONObject();

        for (int i = 0;
             i < cursor.getColumnCount();
             i++) {
            if (cursor.isNull(i)) {
                object.put(
                        cursor.getColumnName(i),
                        JSONObject.NULL
                );
            } else if (
                    cursor.getType(i)
                            == Cursor.FIELD_TYPE_INTEGER
            ) {
                object.put(
                        cursor.getColumnName(i),
                        cursor.getLong(i)
                );
            } else {
                object.put(
                        cursor.getColumnName(i),
                        cursor.getString(i)
                );
            }
        }

        return object;
    }

    /**
     * If loading fails partway, gson stays null and the next call retries the whole setup. The row
     * is then serialized and read back by Gson.fromJson(String, Class) into SeriesEntity or
     * MovieEntity.
     */
    private static Object entity(
            JSONObject object,
            boolean series
    ) throws Exception {
        if (gson == null) {
            synchronized (
                    Similar355.class
            ) {
                if (gson == null) {
                    Class<?> gsonType =
                            Class.forName(
                                    "com.google.gson.Gson"
                            );

                    fromJson =
                            gsonType.getMethod(
                                    "fromJson",
                                    String.class,
                                    Class.class
                            );

                    movieClass =
                            Class.forName(
                                    "com.dorvera.tv.data.local.MovieEntity"
                            );

                    seriesClass =
                            Class.forName(
                                    "com.dorvera.tv.data.local.SeriesEntity"
                            );

                    gson =
                            gsonType
                                    .getConstructor()
                                    .newInstance();
                }
            }
        }

        return fromJson.invoke(
                gson,
                object.toString(),
                series
                        ? seriesClass
                        : movieClass
        );
    }

    /**
     * Invokes the static ParentalFilterHelper.filterContentList(Context, List) and casts its
     * result unchecked.
     */
    private static List<Object> filter(
            Context context,
            List<Object> rows
    ) throws Exception {
        Class<?> type =
                Class.forName(
                        "com.dorvera.tv.utils.ParentalFilterHelper"
                );

        return (List<Object>) type
                .getMethod(
                        "filterContentList",
                        Context.class,
                        List.class
                )
                .invoke(
                        null,
                        context,
                        rows
                );
    }

    /**
     * Stamps creation with elapsedRealtime, which is unaffected by wall-clock changes. Copies the
     * rows into its own ArrayList, so later changes to the caller's list do not show here.
     */
    private static final class Entry {
        final long at =
                SystemClock.elapsedRealtime();

        final List<Object> rows;

        Entry(
                List<Object> rows
        ) {
            this.rows =
                    new ArrayList<>(
                            rows
                    );
        }
    }

    /**
     * Access-ordered map capped at 24 keys, evicting the least recently used. It is not
     * synchronized itself; storeSimilar writes it under the Similar355 class lock, so other access
     * needs the same lock.
     */
    private static final Map<String, Entry> CACHE =
            new LinkedHashMap<String, Similar355.Entry>(
                    24,
                    .75f,
                    true
            ) {
                @Override
                protected boolean removeEldestEntry(
                        Map.Entry<
                                String,
                                Similar355.Entry
                                > eldest
                ) {
                    return size() > 24;
                }
            };

    /**
     * PENDING and RETRY are plain collections guarded by the class lock in storeSimilar. RETRY
     * maps a key to an elapsedRealtime time one minute after its last attempt.
     */
    private static final Set<String> PENDING =
            new HashSet<>();

    private static final Map<String, Long> RETRY =
            new HashMap<>();

    private static final class Candidate {
        final double score;
        final String id;

        Candidate(
                double score,
                String id
        ) {
            this.score =
                    score;
            this.id =
                    id;
        }
    }

    /**
     * Lower score first; descending below is the reverse, and Double.compare ranks NaN above every
     * number in both.
     */
    private static int ascending(
            Candidate left,
            Candidate right
    ) {
        return Double.compare(
                left.score,
                right.score
        );
    }

    private static int descending(
            Candidate left,
            Candidate right
    ) {
        return Double.compare(
                right.score,
                left.score
        );
    }

    /**
     * Keeps a row only when its id differs from currentId and its getName text equals the name
     * stored in the catalog for that id. Ids the query does not return map to null and their rows
     * are dropped. Kept rows retain their input order. The caller owns and closes the database;
     * only the cursor is closed here.
     */
    private static List<Object> verified(
            Context context,
            SQLiteDatabase database,
            List<Object> raw,
            boolean series,
            String currentId,
            String scope
    ) throws Exception {
        List<Object> output =
                new ArrayList<>();

        // Empty input returns a new mutable list at once, without the validity check or the
        // parental filter.
        if (raw.isEmpty()) {
            return output;
        }

        String key =
                series
                        ? "seriesId"
                        : "streamId";

        String[] ids =
                new String[raw.size()];

        // One placeholder per row, e.g. three rows give "seriesId IN (?,?,?)" with the three ids
        // bound in order.
        StringBuilder marks =
                new StringBuilder();

        for (
                int i = 0;
                i < raw.size();
                i++
        ) {
            ids[i] =
                    text(
                            raw.get(i),
                            series
                                    ? "getSeriesId"
                                    : "getStreamId"
                    );

            if (i > 0) {
                marks.append(',');
            }

            marks.append('?');
        }

        Map<String, String> actual =
                new HashMap<>();

        try (
                Cursor cursor =
                        database.query(
                                series
                                        ? "series"
                                        : "movies",
                                new String[]{
                                        key,
                                        "name"
                                },
                                key
                                        + " IN ("
                                        + marks
                                        + ")",
                                ids,
                                null,
                                null,
                                null
                        )
        ) {
            while (cursor.moveToNext()) {
                actual.put(
                        cursor.getString(
                                0
                        ),
                        cursor.getString(
                                1
                        )
                );
            }
        }

        for (
                int i = 0;
                i < raw.size();
                i++
        ) {
            Object row =
                    raw.get(i);

            if (!ids[i].equals(
                    currentId
            )
                    && text(
                    row,
                    "getName"
            )
                    .equals(
                            actual.get(
                                    ids[i]
                            )
                    )) {
                output.add(row);
            }
        }

        // If the context lost validity meanwhile, an immutable empty list replaces the filtered
        // result.
        return valid(
                context,
                scope
        )
                ? filter(
                context,
                output
        )
                : Collections.emptyList();
    }

    /**
     * Validity is checked again after Content353.similar returns, so a context that became invalid
     * during that call stores and posts nothing. Only non-empty results are cached. The finally
     * block runs on early return and on exceptions too, so every attempt frees its PENDING slot
     * and gets a retry time of now + 60,000 ms.
     */
    private static void storeSimilar(
            Context context,
            String scope,
            Iterable rows,
            Object source,
            String key,
            View anchor,
            Consumer callback
    ) {
        try {
            if (!valid(
                    context,
                    scope
            )) {
                return;
            }

            List similar =
                    Content353.similar(
                            rows,
                            source
                    );

            if (similar != null
                    && !similar.isEmpty()
                    && valid(
                    context,
                    scope
            )) {
                synchronized (
                        Similar355.class
                ) {
                    CACHE.put(
                            key,
                            new Entry(
                                    similar
                            )
                    );
                }

                if (anchor != null
                        && callback != null) {
                    // View.post runs the callback on the view's UI thread, and attachment and
                    // scope are checked again there because the view may be gone by then.
                    anchor.post(() -> {
                        if (anchor
                                .isAttachedToWindow()
                                && valid(
                                context,
                                scope
                        )) {
                            callback.accept(
                                    similar
                            );
                        }
                    });
                }
            }
        } finally {
            synchronized (
                    Similar355.class
            ) {
                PENDING.remove(
                        key
                );

                RETRY.put(
                        key,
                        SystemClock.elapsedRealtime()
                                + 60_000L
                );
            }
        }
    }

    public static void clear() {
        Similar359.clear();
    }

    public static List local(
            Iterable rows,
            Object source
    ) {
        return Similar359.local(
                rows,
                source
        );
    }

    public static void refresh(
            Iterable rows,
            Object source,
            View anchor,
            Consumer callback
    ) {
        Similar359.refresh(
                rows,
                source,
                anchor,
                callback
        );
    }

    // Field names mirror the synthetic names read back through get().
    public static final class Seed {
        public final Object this$0;

        public final Object $movie;

        public final Object $series;

        public final Integer $streamId;

        /**
         * Exactly one of $movie and $series is set, following the flag, and $streamId is filled
         * only for movies. For example, Seed(owner, movie, false, 77) lets selected() return the
         * movie, and resolveId falls back to 77 when the movie's getStreamId is empty. For a
         * series, the id must come from getSeriesId, the owner's fields or the intent.
         */
        Seed(
                Object owner,
                Object source,
                boolean series,
                int streamId
        ) {
            this.this$0 =
                    owner;

            this.$series =
                    series
                            ? source
                            : null;

            this.$movie =
                    series
                            ? null
                            : source;

            this.$streamId =
                    !series
                            ? Integer.valueOf(streamId)
                            : null;
        }
    }

}
