/*
 * Builds verified recommendation rows for the home, movies and series screens. It fetches a remote
 * package over HTTP, caches it in memory per account scope, keeps a few snapshots on disk, and
 * checks every item against the local SQLite playlist catalog, using top-rated local rows when a
 * section comes back empty. Activity lifecycle hooks keep one Watch per activity; the Watch polls
 * on the main thread, hands refresh work to a single-thread executor, and publishes the results to
 * Home356 back on the main thread. packageFor is the central path: it resets caches when the
 * account scope changes, restores from disk once per scope, and starts a background fetch when the
 * cached package is stale, not backed off and not already in flight. Shared static state is
 * guarded by the class lock, and the identity string is checked again at several stages so that
 * work begun for a different account, profile or parental setting is dropped.
 */
package com.dorvera.tv.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Content catalog: loads the remote recommendation package, verifies each item
 * against the installed local catalog, and falls back to local rows when a
 * section is empty.
 */
public final class Content353 {

    private Content353() {
    }

    /**
     * Starts or restarts polling for a resumed activity; the Watch state and WATCHES are only
     * touched on the main looper, which is why off-main callers are redirected.
     */
    public static void onResumed(final Activity activity) {
        ClassicButtons358.apply(activity);
        ClassicHome358.resumed(activity);
        // Off the main thread, the whole method is posted again and this call returns, so the two
        // calls above run once on the calling thread and again in the reposted call.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    onResumed(activity);
                }
            });
            return;
        }
        Memory356.track(activity);
        Offline356.warm(activity);
        // One Watch per activity is created lazily; the WeakHashMap key lets the entry disappear
        // once the activity is garbage collected.
        Watch watch = WATCHES.get(activity);
        if (watch == null) {
            watch = new Watch(activity);
            WATCHES.put(activity, watch);
        }
        watch.resumed = true;
        // resumedAt opens the 30 s window during which Watch.run keeps the 2 s poll while the
        // package is still pending.
        watch.resumedAt = SystemClock.elapsedRealtime();
        // Removing any pending run first ensures that a repeated resume leaves exactly one
        // scheduled Watch run instead of stacking several.
        MAIN.removeCallbacks(watch);
        // Starts a package fetch in the background so the package may already be cached when the
        // first poll fires 250 ms later.
        warm(activity);
        MAIN.postDelayed(watch, 250L);
    }

    /**
     * Stops polling by clearing resumed and dropping the pending run; a refresh already executing
     * still posts back, but its callback checks resumed and publishes nothing.
     */
    public static void onPaused(Activity activity) {
        ClassicButtons358.paused(activity);
        ClassicHome358.paused(activity);
        Watch watch = WATCHES.get(activity);
        if (watch != null) {
            watch.resumed = false;
            MAIN.removeCallbacks(watch);
        }
    }

    /**
     * Pulls the next poll forward to 500 ms after a browse navigation, but only for a Watch that
     * exists and is resumed, so no polling is started for a paused activity.
     */
    public static void onBrowse(Activity activity) {
        ClassicButtons358.apply(activity);
        Watch watch = WATCHES.get(activity);
        if (watch != null && watch.resumed) {
            MAIN.removeCallbacks(watch);
            MAIN.postDelayed(watch, 500L);
        }
    }

    /**
     * Marks the account scope (identity without its parental suffix) in FORCE so the next
     * packageFor call treats the cached package as stale, then prefetches and notifies the
     * watches.
     */
    public static void afterPlaylistSync(Context context) {
        String parentScope = accountScope(context);
        if (!parentScope.isEmpty()) {
            synchronized (Content353.class) {
                // Force a fresh package for this account scope on the next request.
                if (FORCE.size() > 16) FORCE.clear();
                // FORCE is cleared whenever it holds more than 16 scopes, which bounds its size at
                // the cost of forgetting older pending forces.
                FORCE.add(parentScope);
            }
        }
        // warm runs before catalogUpdated, so the fetch that honors the FORCE entry is queued
        // before the watches re-poll.
        warm(context);
        catalogUpdated(context);
    }

    /**
     * Drops the derived caches (local fallback rows, similar results, home state) and then, on the
     * main thread, flags and reruns each watch whose activity shares the caller's scope.
     */
    public static void catalogUpdated(Context context) {
        ClassicHome358.changed(context);
        Similar355.clear();
        synchronized (Content353.class) {
            LOCAL.clear();
        }
        // The scope is computed on the calling thread before posting; an empty scope (identity
        // failed) matches no watch, so nothing is flagged.
        final String changedScope = scopeKey(context);
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                // Iterates over a copy because the WeakHashMap can change while watches are being
                // reposted.
                for (Watch watch : new ArrayList<>(WATCHES.values())) {
                    Activity activity = watch.owner.get();
                    if (activity == null) continue;
                    // Only watches showing the same full identity are marked dirty; a paused watch
                    // keeps the flag and acts on it after its next refresh completes.
                    if (!changedScope.isEmpty() && changedScope.equals(scopeKey(activity))) {
                        watch.catalogDirty = true;
                        if (watch.resumed) {
                            MAIN.removeCallbacks(watch);
                            MAIN.post(watch);
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns the full identity string, or "" if building it fails for any reason; callers treat
     * "" as having no scope.
     */
    public static String scopeKey(Context context) {
        try {
            return identity(context, session(context));
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Strips the parental part so that changing parental preferences does not invalidate the
     * package cache. Example: "acct|42|p:7|t:<hash>|parent:{}" becomes "acct|42|p:7|t:<hash>".
     */
    public static String accountScope(Context context) {
        String scope = scopeKey(context);
        int parent = scope.indexOf("|parent:");
        return parent >= 0 ? scope.substring(0, parent) : scope;
    }

    /**
     * Packages keyed by account scope; fully cleared on a scope change or denial, and replaced by
     * the single new entry after each successful fetch.
     */
    private static final Map<String, Snapshot> PACKAGES = new LinkedHashMap<>();
    /**
     * Cleared together with the package cache on scope change, denial or a new generation.
     */
    private static final Map<String, Snapshot> SIMILARS = new LinkedHashMap<>();
    /**
     * Scopes with a package fetch queued or running; add() returning false is what prevents
     * duplicate fetches for one scope.
     */
    private static final Set<String> INFLIGHT = new HashSet<>();
    /**
     * Scopes for which the disk restore has been attempted, so the disk is read at most once per
     * scope until the set passes 32 entries and is reset.
     */
    private static final Set<String> DISK_READ = new HashSet<>();
    /**
     * Scopes whose next packageFor call must ignore freshness; an entry is removed only when a
     * fetch actually starts.
     */
    private static final Set<String> FORCE = new HashSet<>();
    /**
     * Two worker threads and a queue of four; AbortPolicy makes overflow throw
     * RejectedExecutionException, which every submitter catches, dropping the task.
     */
    private static final ThreadPoolExecutor NETWORK = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(4), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, "Catalog-package");
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        }
    }, new ThreadPoolExecutor.AbortPolicy());
    /**
     * Lazily created Gson instance, published through this volatile field with double-checked
     * locking in gson().
     */
    private static volatile Object serializer;
    /**
     * Caches the last token together with its hash so SHA-256 runs only when the token text
     * changes; one volatile reference keeps the pair consistent for readers.
     */
    private static volatile TokenFingerprint tokenFingerprint;
    private static volatile String recommendationsUrl = "https://content.example/api/recommendations.php";
    /**
     * Account scope whose cached state is live; a different scope in packageFor wipes the caches
     * before use.
     */
    private static volatile String currentIdentity = "";
    /**
     * Generation of the package last adopted; guarded by the class lock and compared on each fetch
     * to decide whether derived caches must be dropped.
     */
    private static String metadataGeneration = "";
    /**
     * Elapsed-realtime stamp of the last successful fetch.
     */
    private static volatile long packageAt;
    /**
     * Holds the exception's simple class name and top stack frame from the last failed refresh.
     */
    private static volatile String refreshFailure = "";
    /**
     * 60 s, used both for package freshness and for expiring the LOCAL fallback cache.
     */
    private static final long TTL = 60L * 1000L;
    /**
     * failedIdentity and failedAt implement a 10 s backoff after a failed fetch for that scope; a
     * successful fetch clears failedIdentity.
     */
    private static String failedIdentity = "";
    private static long failedAt;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Keys are held weakly so a destroyed activity does not stay reachable from the static map.
     */
    private static final Map<Activity, Watch> WATCHES = new WeakHashMap<>();
    /**
     * Single refresh thread with a queue of four; a rejected submission resets Watch.busy so a
     * later poll can try again.
     */
    private static final ThreadPoolExecutor REFRESH = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(4), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, "Catalog-content");
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        }
    }, new ThreadPoolExecutor.AbortPolicy());
    /**
     * LOCAL maps "identity|section" to local fallback arrays; the whole map expires together once
     * localAt is more than TTL old.
     */
    private static long localAt;
    private static final Map<String, JSONArray> LOCAL = new LinkedHashMap<>();
    /**
     * Account scope the server explicitly denied; while it matches, selection does not fall back
     * to local rows.
     */
    private static String forbiddenScope = "";

    /**
     * A package plus the scope it belongs to; at is monotonic and drives the TTL, savedAt is
     * wall-clock time and comes from the disk file for restored snapshots.
     */
    private static final class Snapshot {
        final JSONObject data;
        final String identity;
        final long at;
        final long savedAt;

        Snapshot(JSONObject d, String identity) {
            this(d, identity, System.currentTimeMillis());
        }

        Snapshot(JSONObject d, String identity, long savedAt) {
            data = d;
            this.identity = identity;
            at = SystemClock.elapsedRealtime();
            this.savedAt = savedAt;
        }
    }

    /**
     * Non-200 response; denied is true only for 401, 403 or 410 responses whose JSON body has
     * success set to false.
     */
    private static final class HttpFailure extends IOException {
        final int status;
        final boolean denied;

        HttpFailure(int status, boolean denied) {
            super("Content unavailable");
            this.status = status;
            this.denied = denied;
        }
    }

    /**
     * Pairs a token with its lowercase SHA-256 hex so identity() can reuse the hash.
     */
    private static final class TokenFingerprint {
        final String token;
        final String hash;

        TokenFingerprint(String token) throws Exception {
            this.token = token;
            hash = digest(token);
        }
    }

    /**
     * Reads a field by name, walking up the superclass chain; it returns null for a null object, a
     * missing field or any access failure, which lets calls be chained without null checks.
     */
    private static Object field(Object object, String name) {
        if (object == null) return null;
        Class<?> type = object.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Only public methods, including inherited ones, are found because getMethod is used; a
     * missing method throws.
     */
    private static Object call(Object object, String method) throws Exception {
        if (object == null) return null;
        Method m = object.getClass().getMethod(method);
        m.setAccessible(true);
        return m.invoke(object);
    }

    /**
     * Turns any failure or null result into "", so identity strings and signatures never contain
     * "null" from a missing getter.
     */
    private static String text(Object object, String method) {
        try {
            Object value = call(object, method);
            return value == null ? "" : String.valueOf(value);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * A new SessionManager is built reflectively on each call, so each caller reads the session
     * state current at that moment.
     */
    private static Object session(Context context) throws Exception {
        Class<?> c = Class.forName("com.dorvera.tv.utils.SessionManager");
        return c.getConstructor(Context.class).newInstance(context);
    }

    /**
     * Finds a Context for a view model or callback: the object itself, then its enclosing instance
     * (this$0), that object's activity field, and finally sessionManager.context; null if none of
     * them is a Context.
     */
    private static Context context(Object owner) {
        if (owner instanceof Context) return (Context) owner;
        Object activity = field(owner, "this$0");
        if (activity instanceof Context) return (Context) activity;
        activity = field(activity, "activity");
        if (activity instanceof Context) return (Context) activity;
        activity = field(field(owner, "sessionManager"), "context");
        return activity instanceof Context ? (Context) activity : null;
    }

    /**
     * Builds "accountKey|userId|p:profile|t:tokenHash|parent:prefs". Any change in account, user,
     * profile, token or parental preferences changes the string, and the comparisons against it
     * throughout this class then discard older work.
     */
    private static String identity(Context context, Object session) throws Exception {
        String token = text(session, "getToken");
        TokenFingerprint fingerprint = tokenFingerprint;
        // The fingerprint is replaced only when the token text differs; an empty token is hashed
        // like any other value.
        if (fingerprint == null || !fingerprint.token.equals(token)) {
            fingerprint = new TokenFingerprint(token);
            tokenFingerprint = fingerprint;
        }
        return ImagePipeline352.accountKey(context)
                + "|" + text(session, "getUserId")
                + "|p:" + text(session, "getActiveProfileId")
                + "|t:" + fingerprint.hash
                + "|parent:" + parental(context);
    }

    /**
     * Returns 64 lowercase hex characters. Each byte gives two digits: 0xA3 becomes 'a' from its
     * high nibble and '3' from its low nibble.
     */
    private static String digest(String value) throws Exception {
        byte[] bytes = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes("UTF-8"));
        StringBuilder out = new StringBuilder(bytes.length * 2);
        final char[] hex = "0123456789abcdef".toCharArray();
        for (byte b : bytes) {
            // Masking with 0xff before shifting is needed because Java bytes are signed; a
            // negative byte would otherwise give an index outside the 16-entry table.
            out.append(hex[(b & 0xff) >>> 4]).append(hex[b & 0x0f]);
        }
        return out.toString();
    }

    /**
     * Copying into a TreeMap sorts the keys, so the same preferences always give the same text
     * regardless of map iteration order; failures give "".
     */
    private static String parental(Context context) {
        try {
            return new TreeMap<>(context
                    .getSharedPreferences("parental_control", Context.MODE_PRIVATE).getAll()).toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Only a positive integer without leading zeros is sent; "12" gives "&profile_id=12", while
     * "", "0" or "07" add no parameter at all.
     */
    private static String profileQuery(Object session) throws Exception {
        String profile = text(session, "getActiveProfileId");
        return profile.matches("[1-9][0-9]*")
                ? "&profile_id=" + URLEncoder.encode(profile, "UTF-8") : "";
    }

    /**
     * Main-thread poller for one activity. All fields are read and written only on the main
     * looper, so they need no locking.
     */
    private static final class Watch implements Runnable {
        final WeakReference<Activity> owner;
        boolean resumed;
        /**
         * True while a refresh for this watch is queued or running; reset only in the posted
         * callback or on rejection, so there is at most one refresh per watch.
         */
        boolean busy;
        /**
         * Set after each successful publish from whether the movies or series rows are non-empty;
         * it selects the slower poll interval.
         */
        boolean hasContent;
        // Poll quickly until a package with a generation has been rendered.
        boolean awaitingPackage = true;
        long resumedAt;
        /**
         * Set by catalogUpdated; it makes the post-refresh callback schedule another run 100 ms
         * later.
         */
        boolean catalogDirty;
        /**
         * Signature of the last published result.
         */
        String rendered = "";

        Watch(Activity activity) {
            owner = new WeakReference<>(activity);
        }

        /**
         * Runs on the main thread: it may start a refresh, then always reposts itself, so polling
         * continues until pause or the activity finishes, at which point the early return ends the
         * chain.
         */
        @Override
        public void run() {
            Activity activity = owner.get();
            if (activity == null || !resumed || activity.isFinishing()
                    || activity.isDestroyed()) {
                return;
            }
            // A refresh starts only when none is in flight and a browse view is attached;
            // otherwise this tick merely reschedules.
            if (!busy && browse(activity) != null) {
                busy = true;
                // Clearing the flag before dispatch means a catalog change that arrives during the
                // refresh sets it again and forces a quick follow-up run.
                catalogDirty = false;
                try {
                    REFRESH.execute(new Runnable() {
                        @Override
                        public void run() {
                            refresh(Watch.this);
                        }
                    });
                } catch (RejectedExecutionException ignored) {
                    busy = false;
                }
            }
            // Poll every 2 s while nothing is shown or the package is still pending
            // (up to 30 s after resume); otherwise every 15 s.
            boolean boundRequestPending = awaitingPackage
                    && SystemClock.elapsedRealtime() - resumedAt < 30000L;
            MAIN.postDelayed(this, hasContent && !boundRequestPending ? 15000L : 2000L);
        }
    }

    /**
     * Returns the name of the browse view attached to the content frame, or null; the first of
     * moviesView, seriesView and homeView whose parent is the frame wins.
     */
    private static String browse(Activity activity) {
        // Catalog polling is suspended while any detail view exists.
        for (String detailView : new String[] {
                "movieDetailView", "seriesDetailView", "movieCatDetailView", "seriesCatDetailView"}) {
            if (field(activity, detailView) != null) return null;
        }
        // contentFrame is preferred, with tvContentFrame used when the first is absent; a
        // non-ViewGroup frame disables polling.
        Object frame = field(activity, "contentFrame");
        if (frame == null) frame = field(activity, "tvContentFrame");
        if (!(frame instanceof ViewGroup)) return null;
        for (String name : new String[] {"moviesView", "seriesView", "homeView"}) {
            Object view = field(activity, name);
            if (view instanceof View && ((View) view).getParent() == frame) return name;
        }
        return null;
    }

    /**
     * Runs on the REFRESH thread: it resolves the identity and package, selects the banner, movies
     * and series rows, and posts the result to the main thread, where it is published only if the
     * identity still matches.
     */
    private static void refresh(final Watch watch) {
        Activity activity = watch.owner.get();
        final Map<String, List<Object>> rows = new HashMap<>();
        String signature = null;
        String id = null;
        boolean bound = false;
        if (activity == null) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    watch.busy = false;
                    Activity current = watch.owner.get();
                    if (current != null && watch.resumed && !current.isFinishing()
                            && !current.isDestroyed()) {
                        boolean reschedule = watch.catalogDirty;
                        if (null != null) {
                            try {
                                if (((String) null).equals(scopeKey(current))) {
                                    Home356.publish(null, null,
                                            rows.get("banner"), rows.get("movies"), rows.get("series"));
                                    Home356.apply(current);
                                    watch.hasContent = !rows.get("movies").isEmpty()
                                            || !rows.get("series").isEmpty();
                                    watch.awaitingPackage = true;
                                    watch.rendered = null;
                                } else {
                                    reschedule = true;
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        if (reschedule) {
                            MAIN.removeCallbacks(watch);
                            MAIN.postDelayed(watch, 100L);
                        }
                    }
                }
            });
            return;
        }
        // Every failure below leaves signature null, so the callback publishes nothing but still
        // releases busy.
        try {
            Object session = session(activity);
            id = identity(activity, session);
            JSONObject data = packageFor(activity, session);
            // Both checks are needed so that neither a missing or empty generation nor a JSON null
            // counts as a bound package; only a bound package ends the fast polling.
            bound = !data.optString("generation", "").isEmpty() && !data.isNull("generation");
            // The signature combines the identity, the editorial signature and each row's type, id
            // and name, so it changes when the server selection or the verified local outcome
            // changes.
            StringBuilder identity = new StringBuilder(id).append('|').append(editorialSignature(data));
            for (String section : new String[] {"banner", "movies", "series"}) {
                List<Object> items = selection(activity, data, section, id);
                rows.put(section, items);
                identity.append('|').append(section);
                for (Object item : items) {
                    identity.append(':').append(text(item, "getContentType"))
                            .append(':').append(text(item, "getContentId"))
                            .append(':').append(text(item, "getContentName"));
                }
            }
            // Hashing keeps the value short.
            signature = digest(identity.toString());
        } catch (Exception error) {
            StackTraceElement frame = error.getStackTrace().length > 0 ? error.getStackTrace()[0] : null;
            refreshFailure = error.getClass().getSimpleName() + "@" + (frame == null ? "" : frame.toString());
        } finally {
            final String published = signature;
            final String scope = id;
            final boolean packageBound = bound;
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    watch.busy = false;
                    Activity current = watch.owner.get();
                    if (current != null && watch.resumed && !current.isFinishing()
                            && !current.isDestroyed()) {
                        boolean reschedule = watch.catalogDirty;
                        if (published != null) {
                            try {
                                // Publishes only if the identity is unchanged since the refresh
                                // began; otherwise the result is dropped and a new run is
                                // scheduled 100 ms later.
                                if (scope.equals(scopeKey(current))) {
                                    Home356.publish(scope, published,
                                            rows.get("banner"), rows.get("movies"), rows.get("series"));
                                    Home356.apply(current);
                                    watch.hasContent = !rows.get("movies").isEmpty()
                                            || !rows.get("series").isEmpty();
                                    // A package without a generation keeps awaitingPackage true,
                                    // so polling stays at 2 s for up to 30 s after resume.
                                    watch.awaitingPackage = !packageBound;
                                    watch.rendered = published;
                                } else {
                                    reschedule = true;
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        if (reschedule) {
                            MAIN.removeCallbacks(watch);
                            MAIN.postDelayed(watch, 100L);
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds fallback rows from the local catalog: top-rated titles with distinct normalized
     * names, verified through available() and capped at 10.
     */
    private static List<Object> localRows(Context context, String section, String expectedIdentity) throws Exception {
        if (section.equals("banner")) {
            List<Object> movies = localRows(context, "movies", expectedIdentity);
            List<Object> series = localRows(context, "series", expectedIdentity);
            List<Object> rows = new ArrayList<>();
            // Banner rows interleave up to five of each type: with 2 movies and 5 series the order
            // is m0, s0, m1, s1, s2, s3, s4.
            for (int i = 0; i < 5; i++) {
                if (i < movies.size()) rows.add(movies.get(i));
                if (i < series.size()) rows.add(series.get(i));
            }
            return rows;
        }
        // Cached per identity and section, so a profile or parental change never reuses another
        // scope's rows.
        String cacheKey = expectedIdentity + "|" + section;
        JSONArray raw;
        synchronized (Content353.class) {
            // Once more than TTL has passed since localAt, every section expires at once rather
            // than per entry.
            if (SystemClock.elapsedRealtime() - localAt > TTL) {
                LOCAL.clear();
                localAt = SystemClock.elapsedRealtime();
            }
            raw = LOCAL.get(cacheKey);
            // An empty cached array is treated as a miss, so an empty catalog is queried again on
            // each call.
            if (raw != null && raw.length() == 0) raw = null;
        }
        if (raw == null) {
            raw = new JSONArray();
            boolean series = section.equals("series");
            Set<String> names = new HashSet<>();
            // The query reads up to 120 rows ordered by numeric rating and then by newest id; the
            // loop keeps at most 40 after dropping titles with empty or repeated normalized names.
            try (SQLiteDatabase db = database(context);
                    Cursor cursor = db.query(series ? "series" : "movies", null, null, null, null, null,
                            "CAST(rating AS REAL) DESC," + (series ? "seriesId" : "streamId") + " DESC", "120")) {
                while (cursor.moveToNext() && raw.length() < 40) {
                    String name = value(cursor, "name");
                    String key = normalize(name);
                    if (key.isEmpty() || !names.add(key)) continue;
                    String image = value(cursor, series ? "cover" : "streamIcon");
                    String backdrop = value(cursor, "backdropPath");
                    // backdropPath may hold a JSON array text; its first element is used, and
                    // unparsable text becomes "", which then falls back to the poster image.
                    if (backdrop.startsWith("[")) {
                        try { backdrop = new JSONArray(backdrop).optString(0, ""); }
                        catch (Exception ignored) { backdrop = ""; }
                    }
                    raw.put(new JSONObject()
                            .put("content_id", value(cursor, series ? "seriesId" : "streamId"))
                            .put("content_type", series ? "series" : "movie")
                            .put("content_name", name)
                            .put("content_logo", image)
                            .put("content_backdrop", backdrop.isEmpty() ? image : backdrop)
                            .put("tmdb_rating", value(cursor, "rating"))
                            .put("tmdb_genres", value(cursor, "genre"))
                            .put("tmdb_year", year(value(cursor, "releaseDate") + " " + name)));
                }
            }
            // The identity is checked again after the database read, so rows read while the
            // account changed are neither cached nor returned.
            if (!expectedIdentity.equals(scopeKey(context))) return Collections.emptyList();
            synchronized (Content353.class) {
                // LOCAL is cleared whenever it holds more than six entries before the insert, so
                // it never holds more than seven.
                if (LOCAL.size() > 6) LOCAL.clear();
                LOCAL.put(cacheKey, raw);
            }
        }
        // Even cached rows go through available() on every call, which rechecks identity, local
        // presence and the parental filter before taking the first 10.
        List<Object> verified = available(context, raw, false, expectedIdentity);
        return new ArrayList<>(verified.subList(0, Math.min(10, verified.size())));
    }

    /**
     * Rejects main-thread calls with an IOException so that network I/O only runs on workers.
     */
    private static JSONObject fetch(Object session, String query) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IOException("Content request requires worker");
        }
        String token = text(session, "getToken");
        return fetchToken(token, query);
    }

    /**
     * Performs one authenticated GET and returns the parsed body only for status 200 with success
     * true; every other outcome throws.
     */
    private static JSONObject fetchToken(String token, String query) throws Exception {
        if (token.isEmpty()) throw new IOException("Authentication required");
        HttpURLConnection connection = (HttpURLConnection) new URL(recommendationsUrl + "?" + query).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(15000);
        // Redirects are not followed, so any 3xx response is reported as an HttpFailure.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Cache-Control", "no-cache");
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                boolean denied = false;
                // Only these statuses have their error body inspected to tell an explicit denial
                // from a generic failure; unreadable or non-JSON bodies leave denied false.
                if (status == 401 || status == 403 || status == 410) {
                    try (InputStream error = connection.getErrorStream()) {
                        if (error != null) {
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                            byte[] part = new byte[1024];
                            int read;
                            // The size check runs after each read, so the buffered error body
                            // stays below 16 KiB plus one 1024-byte chunk.
                            while ((read = error.read(part)) != -1 && buffer.size() < 16 * 1024) {
                                buffer.write(part, 0, read);
                            }
                            JSONObject body = new JSONObject(new String(buffer.toByteArray(), "UTF-8"));
                            denied = body.has("success") && !body.optBoolean("success");
                        }
                    } catch (Exception ignored) {
                    }
                }
                throw new HttpFailure(status, denied);
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] part = new byte[8192];
                int read;
                while ((read = input.read(part)) != -1) {
                    // The body is limited to 2 MiB; a larger response throws before the excess is
                    // buffered.
                    if (output.size() + read > 2 * 1024 * 1024) {
                        throw new IOException("Content response too large");
                    }
                    output.write(part, 0, read);
                }
            }
            JSONObject data = new JSONObject(new String(output.toByteArray(), "UTF-8"));
            // A 200 response still fails unless its JSON has success set to true.
            if (!data.optBoolean("success")) throw new IOException("Content unavailable");
            return data;
        } finally {
            // Disconnecting in finally releases the connection on success, on an error status and
            // on a parse failure alike.
            connection.disconnect();
        }
    }

    /**
     * Fire-and-forget package load on NETWORK using the application context; every exception and
     * any queue rejection is swallowed.
     */
    public static void warm(Context context) {
        final Context appContext = context.getApplicationContext();
        try {
            NETWORK.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        packageFor(appContext, session(appContext));
                    } catch (Exception ignored) {
                    }
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Used when no package is cached; its null generation makes packageFor use the 5 s refresh
     * interval and makes refresh treat it as unbound.
     */
    private static JSONObject emptyPackage() throws Exception {
        return new JSONObject().put("success", true).put("generation", JSONObject.NULL)
                .put("sections", new JSONObject());
    }

    /** Muestra, orden, automático/manual y campos que modifican el surface. */
    private static String editorialSignature(JSONObject data) throws Exception {
        // Covers the generation, the modes object's text and, for up to 100 entries per section,
        // the listed display fields; changes to any other fields leave the digest unchanged.
        StringBuilder out = new StringBuilder(data.optString("generation")).append('|')
                .append(data.optJSONObject("modes"));
        for (String section : new String[] {"banner", "home_row", "movies", "series"}) {
            out.append('|').append(section);
            JSONArray values = section(data, section);
            for (int i = 0; i < Math.min(values.length(), 100); i++) {
                JSONObject e = values.optJSONObject(i);
                if (e == null) continue;
                for (String field : new String[] {"content_id", "content_type", "content_name",
                        "content_logo", "content_backdrop", "priority", "tmdb_id", "tmdb_year",
                        "tmdb_rating", "tmdb_genres", "tmdb_overview"}) {
                    out.append('|').append(jsonText(e, field));
                }
            }
        }
        return digest(out.toString());
    }

    /**
     * The file name is "content355-" plus 64 hex characters plus ".json", which is exactly the
     * pattern saveDisk uses when pruning.
     */
    private static File snapshotFile(Context context, String identity) throws Exception {
        return new File(context.getFilesDir(), "content355-" + digest(identity) + ".json");
    }

    /**
     * Returns the whole stored wrapper (schema, at, data) or null for a missing, oversized,
     * unparsable or structurally incomplete file.
     */
    private static JSONObject readDisk(Context context, String identity) {
        try {
            File file = snapshotFile(context, identity);
            // The length check avoids reading a file over 2 MiB; the loop repeats the limit in
            // case the file grows while it is read.
            if (!file.isFile() || file.length() > 2L * 1024 * 1024) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream input = new FileInputStream(file)) {
                byte[] part = new byte[8192];
                int read;
                while ((read = input.read(part)) != -1) {
                    if (out.size() + read > 2 * 1024 * 1024) return null;
                    out.write(part, 0, read);
                }
            }
            JSONObject root = new JSONObject(new String(out.toByteArray(), "UTF-8"));
            long age = System.currentTimeMillis() - root.optLong("at");
            return age >= 0 && root.optInt("schema") == 1 && root.optJSONObject("data") != null
                    && root.optJSONObject("data").optJSONObject("sections") != null ? root : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Stores the package under the given identity and keeps only the four most recently modified
     * snapshot files; every failure is ignored.
     */
    private static void saveDisk(Context context, String identity, JSONObject data) {
        try {
            File file = snapshotFile(context, identity);
            File temp = new File(file.getPath() + ".tmp");
            byte[] bytes = new JSONObject().put("schema", 1)
                    .put("at", System.currentTimeMillis()).put("data", data)
                    .toString().getBytes("UTF-8");
            if (bytes.length > 2 * 1024 * 1024) return;
            // The data is written to a temporary file and then renamed, so a reader never sees a
            // half-written snapshot; if the rename fails the temporary file is removed.
            try (OutputStream output = new FileOutputStream(temp)) { output.write(bytes); }
            if (!temp.renameTo(file)) temp.delete();
            File[] files = context.getFilesDir().listFiles((dir, nameValue) ->
                    nameValue.matches("content355-[a-f0-9]{64}[.]json"));
            // Sorting by ascending lastModified puts the oldest files first, so the loop deletes
            // all but the newest four.
            if (files != null && files.length > 4) {
                Arrays.sort(files, Comparator
                        .comparingLong(File::lastModified));
                for (int i = 0; i < files.length - 4; i++) files[i].delete();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the best package available now and, when it is stale, starts a background fetch
     * whose result arrives later through catalogUpdated. The returned package may therefore be
     * older than TTL or the empty placeholder.
     */
    private static JSONObject packageFor(Context context, Object session) throws Exception {
        ContentUi351.setRecommendationScope(context);
        Context appContext = context.getApplicationContext();
        final String id = accountScope(context);
        Snapshot cached;
        boolean initialRead;
        synchronized (Content353.class) {
            // A new account scope wipes the packages, similar results and remembered
            // recommendations before anything is read, so one account's data is not served to
            // another.
            if (!id.equals(currentIdentity)) {
                PACKAGES.clear();
                SIMILARS.clear();
                metadataGeneration = "";
                currentIdentity = id;
                ContentUi351.clearRecommendations();
            }
            cached = PACKAGES.get(id);
            // add() returns true only on the first call for this scope, which triggers the single
            // disk restore and also forces a fetch.
            initialRead = DISK_READ.add(id);
            if (DISK_READ.size() > 32) { DISK_READ.clear(); DISK_READ.add(id); }
        }
        // The disk is read outside the lock; the scope and the absence of a package are checked
        // again before the result is adopted.
        if (cached == null && initialRead) {
            JSONObject persisted = readDisk(appContext, id);
            // Fall back to a snapshot stored under the full identity key.
            if (persisted == null) persisted = readDisk(appContext, identity(context, session));
            // The restore is dropped if the account scope changed during the disk read.
            if (persisted != null && id.equals(accountScope(context))) {
                synchronized (Content353.class) {
                    // A package stored by a fetch that finished meanwhile is not overwritten by
                    // the older disk copy.
                    if (id.equals(currentIdentity) && !PACKAGES.containsKey(id)) {
                        Snapshot restored = new Snapshot(persisted.getJSONObject("data"),
                                id, persisted.optLong("at"));
                        PACKAGES.put(id, restored);
                        metadataGeneration = restored.data.optString("generation", "");
                    }
                }
            }
        }
        boolean startRefresh;
        final long requestElapsed = SystemClock.elapsedRealtime();
        synchronized (Content353.class) {
            cached = PACKAGES.get(id);
            // A package without a generation is refreshed after 5 s, otherwise after the TTL.
            boolean temporaryInitialJourney = cached == null
                    || cached.data.isNull("generation")
                    || cached.data.optString("generation", "").isEmpty();
            // Example: a package with generation "g5" fetched 30 s ago is fresh; a package without
            // a generation fetched 6 s ago is already stale.
            long ttl = temporaryInitialJourney ? 5000L : TTL;
            // The first call for a scope is never fresh, even with a restored snapshot, and a
            // FORCE entry overrides freshness.
            boolean fresh = cached != null && requestElapsed - cached.at < ttl
                    && !initialRead && !FORCE.contains(id);
            // After a failure for this scope, new fetches are suppressed for 10 s.
            boolean backedOff = id.equals(failedIdentity) && requestElapsed - failedAt < 10000L;
            // INFLIGHT.add is evaluated last, so a scope is marked in flight only when a fetch
            // will actually be submitted.
            startRefresh = !fresh && !backedOff && INFLIGHT.add(id);
            if (startRefresh) FORCE.remove(id);
        }
        if (startRefresh) {
            // The token and query are captured now, so the fetch uses the session as it was when
            // the request was decided.
            final String bearer = text(session, "getToken");
            final String query = "section=package" + profileQuery(session);
            try {
                NETWORK.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject fresh = fetchToken(bearer, query);
                            if (fresh.optJSONObject("sections") == null) {
                                throw new IOException("Missing package");
                            }
                            // A response that arrives after the account scope changed is discarded
                            // without touching any cache.
                            if (!id.equals(accountScope(appContext))) return;
                            boolean publish;
                            synchronized (Content353.class) {
                                if (!id.equals(currentIdentity)) {
                                    return;
                                }
                                Snapshot previous = PACKAGES.get(id);
                                // publish is true for the first package or when the editorial
                                // signature differs, so an identical refetch does not trigger
                                // watch reruns.
                                publish = previous == null
                                        || !editorialSignature(previous.data)
                                        .equals(editorialSignature(fresh));
                                // Only the current scope's package is kept in memory after a
                                // successful fetch.
                                PACKAGES.clear();
                                PACKAGES.put(id, new Snapshot(fresh, id));
                                failedIdentity = "";
                                forbiddenScope = "";
                                packageAt = SystemClock.elapsedRealtime();
                                String generation = fresh.optString("generation", "");
                                // A new generation invalidates the similar results and the
                                // remembered recommendations, which depend on the package
                                // metadata.
                                if (!generation.equals(metadataGeneration)) {
                                    SIMILARS.clear();
                                    ContentUi351.clearRecommendations();
                                    metadataGeneration = generation;
                                }
                            }
                            // The snapshot is saved under the account scope, the same key that is
                            // read first during the disk restore.
                            saveDisk(appContext, id, fresh);
                            prefetch(appContext, fresh);
                            if (publish) catalogUpdated(appContext);
                        } catch (Exception error) {
                            // Any failure starts the 10 s backoff; only an HttpFailure with denied
                            // set also purges the cached packages.
                            boolean forbidden = error instanceof HttpFailure
                                    && ((HttpFailure) error).denied;
                            synchronized (Content353.class) {
                                if (id.equals(currentIdentity)) {
                                    failedIdentity = id;
                                    failedAt = SystemClock.elapsedRealtime();
                                    if (forbidden) {
                                        forbiddenScope = id;
                                        // A transient error keeps the last package; only an
                                        // explicit denial from the server purges it.
                                        PACKAGES.clear();
                                        SIMILARS.clear();
                                        ContentUi351.clearRecommendations();
                                    }
                                }
                            }
                            // On denial both possible snapshot names are deleted, the account
                            // scope and the full identity, matching the two keys the disk restore
                            // tries.
                            if (forbidden) {
                                try {
                                    snapshotFile(appContext, id).delete();
                                    snapshotFile(appContext, scopeKey(appContext)).delete();
                                } catch (Exception ignored) {
                                }
                                catalogUpdated(appContext);
                            }
                        } finally {
                            // INFLIGHT is released in finally, so a later call can fetch again
                            // after either success or failure.
                            synchronized (Content353.class) {
                                INFLIGHT.remove(id);
                            }
                        }
                    }
                });
            } catch (RejectedExecutionException ignored) {
                // A rejected submission releases the in-flight mark at once; otherwise the scope
                // would block all future fetches.
                synchronized (Content353.class) { INFLIGHT.remove(id); }
            }
        }
        synchronized (Content353.class) {
            cached = PACKAGES.get(id);
            // Returns the cached package only if the scope is still current; otherwise the empty
            // placeholder is returned.
            if (id.equals(currentIdentity) && cached != null && System.currentTimeMillis() - cached.savedAt >= 0) return cached.data;
        }
        return emptyPackage();
    }

    /**
     * Warms the image pipeline with the first banner backdrops and section logos; on low memory it
     * fetches one backdrop and two logos per section instead of two and four.
     */
    private static void prefetch(Context context, JSONObject data) {
        try {
            JSONArray banners = section(data, "banner");
            for (int i = 0; i < Math.min(Memory356.low(context) ? 1 : 2, banners.length()); i++) {
                JSONObject e = banners.optJSONObject(i);
                if (e != null) ImagePipeline352.prefetch(context, e.optString("content_backdrop"), true);
            }
            for (JSONArray values : new JSONArray[] { section(data, "movies"), section(data, "series") }) {
                for (int i = 0; i < Math.min(Memory356.low(context) ? 2 : 4, values.length()); i++) {
                    JSONObject e = values.optJSONObject(i);
                    if (e != null) ImagePipeline352.prefetch(context, e.optString("content_logo"), false);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Accepts "home" and "banners" as aliases for home_row and banner; a section may be a plain
     * array or an object with a recommendations array, and anything else yields an empty array.
     */
    private static JSONArray section(JSONObject data, String section) throws Exception {
        if (section.equals("home")) section = "home_row";
        String key = section.equals("banners") ? "banner" : section;
        // getJSONObject throws when "sections" is missing, so a package without that object fails
        // the caller instead of yielding empty rows.
        Object value = data.getJSONObject("sections").opt(key);
        if (value instanceof JSONArray) return (JSONArray) value;
        if (value instanceof JSONObject) {
            JSONArray list = ((JSONObject) value).optJSONArray("recommendations");
            return list == null ? new JSONArray() : list;
        }
        return new JSONArray();
    }

    /**
     * Creates Gson reflectively once, with the second check under the lock preventing two
     * instances, and deserializes the JSON into the named type.
     */
    private static Object gson(String json, Class<?> type) throws Exception {
        Object gson = serializer;
        if (gson == null) {
            synchronized (Content353.class) {
                gson = serializer;
                if (gson == null) {
                    gson = Class.forName("com.google.gson.Gson")
                            .getConstructor().newInstance();
                    serializer = gson;
                }
            }
        }
        return gson.getClass().getMethod("fromJson", String.class, Class.class)
                .invoke(gson, json, type);
    }

    /**
     * Opens the active playlist database read-only; a missing file throws, which makes available()
     * and localRows() fail instead of returning partial results.
     */
    private static SQLiteDatabase database(Context context) throws Exception {
        Class<?> store = Class.forName("com.dorvera.tv.utils.PlaylistCatalogStore");
        String name = (String) store.getMethod("getActiveDatabaseName", Context.class)
                .invoke(null, context);
        File file = context.getDatabasePath(name);
        if (!file.isFile()) throw new IOException("Catalog unavailable");
        return SQLiteDatabase.openDatabase(file.getAbsolutePath(), null,
                SQLiteDatabase.OPEN_READONLY);
    }

    private static boolean series(JSONObject item) {
        return "series".equals(item.optString("content_type"));
    }

    /**
     * Applies the steps in this order: NFD decomposition, mark removal, lowercasing, then
     * replacing bracketed text, parenthesized years, fixed phrases and quality or language tags
     * with spaces, and finally removing every non-letter, non-digit character. Example: "Amélie
     * [HD] (2001) 1080p" becomes "amelie". A bare year survives: "Dune 2021" becomes "dune2021".
     */
    private static String normalize(String value) {
        return NORM_NON_ALNUM.matcher(NORM_TAGS.matcher(NORM_PHRASES.matcher(NORM_YEAR.matcher(NORM_BRACKETS.matcher(NORM_DIACRITICS.matcher(Normalizer.normalize(value, Normalizer.Form.NFD)).replaceAll("")
                .toLowerCase(Locale.ROOT)).replaceAll(" ")).replaceAll(" ")).replaceAll(" ")).replaceAll(" ")).replaceAll("");
    }

    // Compiled once; normalize() runs for every candidate row.
    private static final Pattern NORM_DIACRITICS = Pattern.compile("\\p{M}");
    private static final Pattern NORM_BRACKETS = Pattern.compile("\\[[^\\]]*\\]");
    private static final Pattern NORM_YEAR = Pattern.compile("\\((?:19|20)[0-9]{2}\\)");
    private static final Pattern NORM_PHRASES =
            Pattern.compile("\\b(?:version no definitiva|calidad hdts|pre ?estreno)\\b");
    private static final Pattern NORM_TAGS = Pattern.compile(
            "\\b(?:2160p|1080p|720p|4k|uhd|fhd|hd|sd|hdts|hdtc|bluray|webrip|web-dl|webdl"
                    + "|camrip|latino|castellano|dual|multi|sub|subtitulado|espanol|h264|h265)\\b");
    private static final Pattern NORM_NON_ALNUM = Pattern.compile("[^\\p{L}\\p{N}]");

    /**
     * Matches the first standalone four-digit year starting with 19 or 20.
     */
    private static final Pattern YEAR = Pattern.compile("\\b(?:19|20)[0-9]{2}\\b");

    private static String year(String text) {
        Matcher match = YEAR.matcher(text);
        return match.find() ? match.group() : "";
    }

    /**
     * A missing column and SQL NULL both read as "".
     */
    private static String value(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? "" : cursor.getString(index);
    }

    /**
     * A missing key and JSON null both give ""; other values are trimmed.
     */
    private static String jsonText(JSONObject item, String key) {
        return item.isNull(key) ? "" : item.optString(key, "").trim();
    }

    /**
     * A remote item matches its local row only if the normalized names are equal and non-empty;
     * years and external ids are compared only when both sides have a usable value.
     */
    private static boolean consistent(JSONObject item, Cursor cursor) {
        String expectedName = normalize(value(cursor, "name"));
        String actualName = normalize(item.optString("content_name", ""));
        if (expectedName.isEmpty() || actualName.isEmpty() || !expectedName.equals(actualName)) {
            return false;
        }
        // The local year comes from releaseDate or the name. Example: releaseDate "2021-10-22" and
        // name "Dune" give "2021"; a remote tmdb_year of "1984" then rejects the match.
        String localYear = year(value(cursor, "releaseDate") + " " + value(cursor, "name"));
        String remoteYear = year(jsonText(item, "tmdb_year"));
        if (remoteYear.isEmpty()) remoteYear = year(item.optString("content_name", ""));
        if (!localYear.isEmpty() && !remoteYear.isEmpty() && !localYear.equals(remoteYear)) {
            return false;
        }
        // An id of "0" on either side counts as unknown and does not block a match.
        String localId = value(cursor, "tmdbId");
        String remoteId = jsonText(item, "tmdb_id");
        return localId.isEmpty() || remoteId.isEmpty()
                || localId.equals("0") || remoteId.equals("0")
                || localId.equals(remoteId);
    }

    private static List<Object> available(Context context, JSONArray remote, boolean preserveOrder) throws Exception {
        return available(context, remote, preserveOrder,
                identity(context, session(context)));
    }

    /**
     * Verifies up to the first 100 remote entries against the local catalog and returns
     * deserialized objects: catalog entities built from the local row when preserveOrder is set,
     * otherwise recommendations built from the remote JSON. Results are then run through the
     * parental filter.
     */
    private static List<Object> available(Context context, JSONArray remote, boolean preserveOrder,
            String expectedIdentity) throws Exception {
        List<Object> rows = new ArrayList<>();
        if (remote == null || remote.length() == 0) return rows;
        Object session = session(context);
        String current = identity(context, session);
        Set<String> duplicates = new HashSet<>();
        // If the identity already differs from the caller's, an empty list is returned before the
        // database is opened.
        if (!expectedIdentity.equals(current)) return rows;
        try (SQLiteDatabase db = database(context)) {
            for (int i = 0; i < Math.min(remote.length(), 100); i++) {
                JSONObject item = remote.optJSONObject(i);
                if (item == null) continue;
                String identifier = item.optString("content_id", "");
                boolean serial = series(item);
                if (!identifier.matches("[0-9]+")) continue;
                if (!serial && !"movie".equals(item.optString("content_type"))) continue;
                // Duplicates are keyed by type and id and recorded before the lookup, so a
                // repeated entry is skipped even when the first one failed verification.
                String duplicate = (serial ? "s:" : "m:") + identifier;
                if (!duplicates.add(duplicate)) continue;
                Cursor cursor = db.query(serial ? "series" : "movies", null,
                        (serial ? "seriesId" : "streamId") + " = ?", new String[] {identifier},
                        null, null, null, "1");
                try (Cursor result = cursor) {
                    // Only the first row with a matching id is read; it must also pass the name,
                    // year and id consistency check.
                    if (result.moveToFirst() && consistent(item, result)) {
                        if (preserveOrder) {
                            JSONObject row = new JSONObject();
                            // INTEGER columns are copied as longs and all other non-null columns
                            // as strings before the row is deserialized into the entity class.
                            for (int column = 0; column < result.getColumnCount(); column++) {
                                String name = result.getColumnName(column);
                                if (result.isNull(column)) row.put(name, JSONObject.NULL);
                                else if (result.getType(column) == Cursor.FIELD_TYPE_INTEGER)
                                    row.put(name, result.getLong(column));
                                else row.put(name, result.getString(column));
                            }
                            rows.add(gson(row.toString(), Class.forName(
                                    "com.dorvera.tv.data.local." + (serial
                                            ? "SeriesEntity" : "MovieEntity"))));
                        }
                        else rows.add(gson(item.toString(), Class.forName(
                                "com.dorvera.tv.data.model.Recommendation")));
                    }
                }
            }
        }
        // The identity is checked again after the database pass; a change during verification
        // yields an empty list.
        if (!current.equals(identity(context, session))) {
            return Collections.emptyList();
        }
        // The movie/series entity path and the remote recommendation path use different filter
        // methods of the parental helper.
        return (List<Object>) Class.forName("com.dorvera.tv.utils.ParentalFilterHelper")
                .getMethod(preserveOrder ? "filterContentList" : "filterRecommendations",
                        Context.class, List.class)
                .invoke(null, context, rows);
    }

    /**
     * Returns the verified server rows for a section; when none survive and the section is banner,
     * movies or series in a mode other than manual, local rows are used instead, unless the server
     * denied this account scope.
     */
    private static List<Object> selection(Context context, JSONObject data, String section, String expectedIdentity) throws Exception {
        List<Object> rows = available(context, section(data, section), false, expectedIdentity);
        JSONObject modes = data.optJSONObject("modes");
        String mode = modes == null ? "auto" : modes.optString(section, "auto");
        // An empty, non-manual banner/movies/series section falls back to local catalog rows.
        boolean localEligible = (section.equals("banner") || section.equals("movies")
                || section.equals("series")) && !"manual".equals(mode);
        return rows.isEmpty() && localEligible
                && !accountScope(context).equals(forbiddenScope)
                ? localRows(context, section, expectedIdentity) : rows;
    }

    /** Builds a repository result for the home, banners, movies or series section. */
    public static Object recommendations(Object viewModel, String section) {
        // Any exception, including an account change, turns into an Error result with a fixed
        // message, so callers receive a Result either way.
        try {
            Context context = context(viewModel);
            if (context == null) throw new IOException("Session unavailable");
            final Object session = field(viewModel, "sessionManager");
            String id = identity(context, session);
            JSONObject data = packageFor(context, session);
            // Selection uses the singular "banner" key, while "home" is mapped to home_row inside
            // section() and gets no local fallback.
            String key = section.equals("banners") ? "banner" : section;
            List<Object> items = selection(context, data, key, id);
            // Reject the result if the account or profile changed meanwhile.
            if (!id.equals(identity(context, session))) {
                throw new IOException("Account changed");
            }
            // Items are remembered only after the identity recheck, so rows from a changed account
            // are not recorded.
            ContentUi351.remember(items);
            JSONObject response = new JSONObject().put("success", true).put("count", items.size());
            // The mode lookup applies the same section aliases as section(), defaulting to "auto".
            JSONObject modes = data.optJSONObject("modes");
            response.put("mode", modes == null ? "auto" : modes.optString(section.equals("home") ? "home_row"
                    : section.equals("banners") ? "banner" : section, "auto"));
            Object parsed = gson(response.toString(), Class.forName("com.dorvera.tv.data.model.RecommendationsResponse"));
            // The verified items are written directly into the rawRecommendations field, bypassing
            // JSON, because the response JSON built above contains only success, count and mode.
            Field list = parsed.getClass().getDeclaredField("rawRecommendations");
            list.setAccessible(true);
            list.set(parsed, items);
            Class<?> result = Class.forName("com.dorvera.tv.data.repository.Result$Success");
            return result.getConstructor(Object.class).newInstance(parsed);
        } catch (Exception ignored) {
            try {
                Class<?> error = Class.forName("com.dorvera.tv.data.repository.Result$Error");
                return error.getConstructor(String.class, String.class)
                        .newInstance("No hay selección verificada disponible", null);
            } catch (Exception fatal) { throw new IllegalStateException(fatal); }
        }
    }

    /**
     * Returns the verified movie or series rows as catalog entities in server order, or an empty
     * list on any failure.
     */
    @SuppressWarnings("unchecked")
    public static List<Object> rank(Iterable<?> candidates, Object viewModel) {
        try {
            Context context = context(viewModel);
            if (context == null) {
                return Collections.emptyList();
            }
            // Series view models rank series; all others rank movies.
            boolean series = viewModel.getClass().getName().contains("Series");
            // The identity is captured before loading the package and passed down, so each later
            // verification compares against this one value.
            Object session = session(context);
            String expectedIdentity = identity(context, session);
            JSONObject data = packageFor(context, session);
            List<Object> server = selection(context, data,
                    series ? "series" : "movies", expectedIdentity);
            ContentUi351.remember(server);
            // The selected rows are serialized back to JSON and verified again with preserveOrder,
            // which yields catalog entity objects in the same order as the server selection.
            Class<?> gsonType = Class.forName("com.google.gson.Gson");
            String order = (String) gsonType.getMethod("toJson", Object.class)
                    .invoke(gsonType.getConstructor().newInstance(), server);
            return available(context, new JSONArray(order), true, expectedIdentity);
        } catch (Exception ignored) {
            return Collections.emptyList();
        }
    }

    private static Object seed(Object fragment, List<Object> rows) {
        Object seed = field(fragment, "$movie");
        if (seed == null) seed = field(fragment, "$series");
        Object holder = field(fragment, "this$0");
        if (seed == null) seed = field(holder, "movie");
        if (seed == null) seed = field(holder, "series");
        Object missingId = field(fragment, "$streamId");
        if (seed == null && missingId != null) {
            // Fall back to the row carrying the fragment's stream id.
            for (Object row : rows) {
                if (String.valueOf(missingId).equals(text(row, "getStreamId"))) return row;
            }
        }
        return seed;
    }

    private static boolean matchesId(String requested, boolean series, Object row) {
        return requested.equals(text(row, series ? "getSeriesId" : "getStreamId"));
    }

    /**
     * Delegates entirely to Similar359; none of this class's package state is consulted here.
     */
    public static List similar(Iterable candidates, Object fragment) {
        return Similar359.local(candidates, fragment);
    }

}
