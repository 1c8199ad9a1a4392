/*
 * Decides whether a live, movie or series item or category looks like adult content, using text
 * patterns, reflection on host screens and read-only lookups in the active catalog SQLite
 * database. That check gates opening and switching selections, remembering the last live category
 * and channel, and choosing the first category to show. guarded and mobileSwitch build a Runnable
 * that re-checks the owner and its profile scope before invoking a private method on the owner.
 * When parental or kids mode is on and the item looks adult, that Runnable goes through a PIN
 * dialog instead of running at once. remember and mobileSwitch write category and channel ids to
 * the "live_last_safe" preferences under a scope key, and initialCategory reads them back to pick
 * a category and set pendingRestoreChannelId.
 */
package com.dorvera.tv.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.Normalizer;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public final class LiveStateGuard {
    /**
     * Cache of resolved category names. Keys include the database's modification time plus the WAL
     * file's modification time and length, so any write to the catalog produces new keys and old
     * entries are never hit again. The whole map is cleared once it holds more than 2048 entries.
     */
    private static final ConcurrentHashMap<String, String> CATEGORY_NAMES = new ConcurrentHashMap<>();
    /**
     * Matches "xxx" anywhere, "18+" or "+18" with optional spaces, or one of the listed words
     * bounded by the string edges or a non-alphanumeric character. The adult, porn and erotic
     * stems take any letter suffix. So "sexy tv" matches, but "essex" does not because the "s"
     * before "sex" is alphanumeric.
     */
    private static final Pattern ADULT = Pattern.compile("xxx|18\\s*\\+|\\+\\s*18|(?:^|[^a-z0-9])(?:adult[a-z]*|porn[a-z]*|erotic[a-z]*|sex|sexx|sexmex|sexy|playboy|venus|penthouse|brazzers|redlight|hustler|dorcel|man-x|onlyfans|uncensored|hentai|hardcore|milf)(?:$|[^a-z0-9])");

    public static boolean isAdultText(String value) {
        if (value == null) return false;
        // NFD splits accented letters into base letter plus combining mark, and the marks are
        // stripped, so "Érotica" becomes "erotica" before matching. find() accepts a hit anywhere
        // in the text.
        String clean = Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
        return ADULT.matcher(clean).find();
    }

    /**
     * Walks from the runtime class up through every superclass, so private fields declared in a
     * parent are found. Returns null for a null target, a missing field or an access error, which
     * lets nested calls like field(field(x, "this$0"), ...) simply yield null.
     */
    private static Object field(Object target, String name) {
        if (target == null) return null;
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException ignored) {
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Unlike field(), this only looks at fields declared on the runtime class itself and throws
     * when the field is missing, so callers rely on their own try blocks.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /**
     * getMethod finds public no-argument methods, including inherited ones; any failure returns
     * null, which str() turns into "".
     */
    private static Object get(Object target, String method) {
        try {
            Method m = target.getClass().getMethod(method);
            return m.invoke(target);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String str(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Resolves the owner to an Activity by trying the owner itself, then its "activity" field,
     * then recursing through "this$0", the field the Java compiler gives an inner class for its
     * enclosing instance.
     */
    private static Activity activity(Object owner) {
        if (owner instanceof Activity) return (Activity) owner;
        Object direct = field(owner, "activity");
        if (direct instanceof Activity) return (Activity) direct;
        Object fragment = field(owner, "this$0");
        return fragment == null ? null : activity(fragment);
    }

    /**
     * A missing isReleasing field reads as null and does not block. Only an explicit true on the
     * owner or its enclosing object does, as does a finishing or destroyed activity.
     */
    private static boolean valid(Object owner, Activity activity) {
        Object releasing = field(owner, "isReleasing");
        Object parent = field(owner, "this$0");
        return activity != null
                && !activity.isFinishing()
                && !activity.isDestroyed()
                && !Boolean.TRUE.equals(releasing)
                && !Boolean.TRUE.equals(field(parent, "isReleasing"));
    }

    /**
     * Builds the preference key prefix from the catalog scope key, "_p" and the active profile id.
     * sessionManager is taken from the owner, then its enclosing object, and only then created
     * fresh. For example, scope key "S" and profile id "3" give "S_p3", and a null profile id
     * gives "S_p".
     */
    private static String scope(Object owner, Context context) {
        Object manager = field(owner, "sessionManager");
        if (manager == null) manager = field(field(owner, "this$0"), "sessionManager");
        if (manager == null) manager = new SessionManager(context);
        return PlaylistCatalogStore.scopeKey(context) + "_p" + str(get(manager, "getActiveProfileId"));
    }

    /**
     * Returns null rather than opening when no database file exists yet. The caller owns the
     * returned handle and must close it.
     */
    private static SQLiteDatabase database(Context context) {
        File file = context.getDatabasePath(PlaylistCatalogStore.getActiveDatabaseName(context));
        if (!file.isFile()) return null;
        return SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    /**
     * Returns null for a missing context or id, for an id with no row in the searched tables, and
     * for any exception.
     */
    public static String categoryName(Context context, String categoryId, String type) {
        if (context == null || categoryId == null || categoryId.isEmpty()) return null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            File db0 = context.getDatabasePath(PlaylistCatalogStore.getActiveDatabaseName(context));
            File wal = new File(db0.getAbsolutePath() + "-wal");
            // The cache is checked before the database is opened, so repeated lookups against an
            // unchanged catalog touch only the file metadata.
            String key = db0.getName() + ":" + db0.lastModified() + ":" + wal.lastModified() + ":" + wal.length() + ":" + type + ":" + categoryId;
            String cached = CATEGORY_NAMES.get(key);
            if (cached != null) return cached;
            db = database(context);
            if (db == null) return null;
            // "movie", "series" and "live" map to their own table; any other type, such as "any",
            // searches all three in live, vod, series order.
            String table = type.equals("movie") ? "vod_categories" : type.equals("series") ? "series_categories" : type.equals("live") ? "live_categories" : null;
            String[] tables = table == null ? new String[]{"live_categories", "vod_categories", "series_categories"} : new String[]{table};
            String fallback = null;
            for (String current : tables) {
                try {
                    cursor = db.rawQuery("SELECT categoryName FROM " + current + " WHERE categoryId = ? LIMIT 1", new String[]{categoryId});
                    if (cursor.moveToFirst()) {
                        String value = cursor.getString(0);
                        // An adult-looking name is returned as soon as it is found, even if an
                        // earlier table held a plain name for the same id. For example, if id "7"
                        // is "News" in live_categories and "Adult" in vod_categories, a search of
                        // all tables returns "Adult".
                        if (isAdultText(value)) {
                            if (CATEGORY_NAMES.size() > 2048) CATEGORY_NAMES.clear();
                            CATEGORY_NAMES.put(key, value);
                            return value;
                        }
                        if (fallback == null) fallback = value;
                    }
                } finally {
                    // The cursor is closed and cleared after each table, so the next query never
                    // leaks the previous one.
                    if (cursor != null) cursor.close();
                    cursor = null;
                }
            }
            // Only found names are cached; an unknown id queries the database again on every call.
            if (fallback != null) {
                if (CATEGORY_NAMES.size() > 2048) CATEGORY_NAMES.clear();
                CATEGORY_NAMES.put(key, fallback);
            }
            return fallback;
        } catch (Exception ignored) {
            return null;
        } finally {
            if (db != null) db.close();
        }
    }

    public static boolean isAdult(Context context, String title, String categoryId) {
        // The category id itself is also tested, so an id that contains a matching word counts
        // even without a database row.
        return isAdultText(title) || isAdultText(categoryId) || isAdultText(categoryName(context, categoryId, "any"));
    }

    /**
     * The content type comes from the item's simple class name; anything without "movie" or
     * "series" in it is treated as live.
     */
    private static String type(Object item) {
        String name = item.getClass().getSimpleName().toLowerCase(Locale.ROOT);
        return name.contains("movie") ? "movie" : name.contains("series") ? "series" : "live";
    }

    /**
     * With no category id, this falls back to getId, which for category objects is their own id.
     */
    private static String category(Object item) {
        String id = str(get(item, "getCategoryId"));
        return id.isEmpty() ? str(get(item, "getId")) : id;
    }

    /**
     * The label is taken from getCategoryName, or from getName when that is empty.
     */
    private static boolean adult(Context context, Object item) {
        String label = str(get(item, "getCategoryName"));
        if (label.isEmpty()) label = str(get(item, "getName"));
        // Category items are judged only by their own label and id, with no database lookup.
        if (item.getClass().getSimpleName().contains("Category") || item.getClass().getSimpleName().equals("TvCatItem")) {
            return isAdultText(label) || isAdultText(category(item));
        }
        // Content items also check their genre and the stored name of their category in the table
        // for their guessed type.
        String id = category(item);
        return isAdultText(label)
                || isAdultText(str(get(item, "getGenre")))
                || isAdultText(id)
                || isAdultText(categoryName(context, id, type(item)));
    }

    public static boolean shouldRestore(Object owner, Object item) {
        try {
            Activity activity = activity(owner);
            // Any exception counts as "do not restore", as do a null item, an unusable owner or an
            // adult item.
            return item != null && valid(owner, activity) && !adult(activity, item);
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean isAdultItem(Context context, Object item) {
        return item != null && adult(context, item);
    }

    public static boolean isAdultForPlayer(Activity activity, String title, String categoryId) {
        String mode = str(field(activity, "contentType")).toLowerCase(Locale.ROOT);
        // Maps the player's contentType field. For example, "VOD" becomes "vod" and then "movie",
        // and "Episode" becomes "series". Only an exact "live" maps to live, and anything else
        // searches every category table.
        String type = mode.contains("movie") || mode.contains("vod") ? "movie" : mode.contains("series") || mode.contains("episode") ? "series" : mode.equals("live") ? "live" : "any";
        return isAdultText(title) || isAdultText(categoryId) || isAdultText(categoryName(activity, categoryId, type));
    }

    public static boolean isCurrentLiveLoad(Object owner, String categoryId) {
        Activity activity = activity(owner);
        // True only while the owner still has this category selected and is not showing favorites
        // or a global search, so results for a superseded load can be told apart.
        return valid(owner, activity)
                && categoryId != null
                && categoryId.equals(str(field(owner, "selectedCategoryId")))
                && !Boolean.TRUE.equals(field(owner, "isShowingFavorites"))
                && !Boolean.TRUE.equals(field(owner, "isSearchingGlobal"));
    }

    public static void guarded(Object owner, Object item, String method) {
        try {
            Activity activity = activity(owner);
            if (item == null || !valid(owner, activity)) return;
            // The scope is captured now so that if the playlist or profile changes while the PIN
            // dialog is open, the later run aborts.
            String expected = scope(owner, activity);
            Runnable open = new Runnable() {
                public void run() {
                    // The check is repeated because the Runnable may run long after creation, once
                    // the PIN has been entered.
                    if (!valid(owner, activity) || !expected.equals(scope(owner, activity))) return;
                    try {
                        // The lookup uses the item's exact runtime class as the parameter type and
                        // only methods declared on the owner's own class. A method taking a
                        // supertype is not found, and the failure is only logged.
                        Method direct = owner.getClass().getDeclaredMethod(method, item.getClass());
                        direct.setAccessible(true);
                        direct.invoke(owner, item);
                    } catch (Exception e) {
                        Log.e("LiveStateGuard", "Unable to open selection", e);
                    }
                }
            };
            // A PIN is demanded only when parental or kids mode is on and the item looks adult;
            // otherwise the selection opens immediately on this thread.
            boolean protectedMode = ParentalGuard.isParentalEnabled(activity) || ParentalGuard.isKids(activity);
            if (protectedMode && adult(activity, item)) {
                ParentalGuard.showPinDialog(activity, "Contenido para adultos", "Ingresa tu PIN de control parental", open, null);
            } else {
                open.run();
            }
        } catch (Exception e) {
            Log.e("LiveStateGuard", "Unable to validate selection", e);
        }
    }

    public static void remember(Object owner, Object item) {
        try {
            Activity activity = activity(owner);
            if (item == null || !valid(owner, activity) || adult(activity, item)) return;
            String categoryId = category(item);
            String channelId = str(get(item, "getStreamId"));
            // The name is looked up in live_categories only, so a category absent from that table
            // is never saved, and neither is one whose name looks adult.
            String category = categoryName(activity, categoryId, "live");
            if (channelId.isEmpty() || categoryId.isEmpty() || category == null || isAdultText(category)) return;
            activity.getSharedPreferences("live_last_safe", Context.MODE_PRIVATE).edit()
                    .putString(scope(owner, activity) + "_category", categoryId)
                    .putString(scope(owner, activity) + "_channel", channelId)
                    .apply();
        } catch (Exception e) {
            Log.w("LiveStateGuard", "Unable to save live selection", e);
        }
    }


    /**
     * Returns "" rather than null for no database, no matching stream or any error; mobileSwitch
     * relies on this for its isEmpty check.
     */
    private static String streamCategory(Context context, String streamId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = database(context);
            if (db == null) return "";
            cursor = db.rawQuery("SELECT categoryId FROM live_streams WHERE streamId = ? LIMIT 1", new String[]{streamId});
            return cursor.moveToFirst() ? str(cursor.getString(0)) : "";
        } catch (Exception ignored) {
            return "";
        } finally {
            if (cursor != null) cursor.close();
            if (db != null) db.close();
        }
    }

    public static void mobileSwitch(Activity owner, String streamId, String title, String url, int epgIndex) {
        try {
            // The activity is both the owner and the activity here, so the scope and validity
            // checks read its own fields.
            if (!valid(owner, owner)) return;
            String expected = scope(owner, owner);
            // The stream's category is resolved once, up front, so the PIN check and the later
            // save use the same value.
            String category = streamCategory(owner, streamId);
            Runnable open = new Runnable() {
                public void run() {
                    if (!valid(owner, owner) || !expected.equals(scope(owner, owner))) return;
                    try {
                        // Requires switchToChannelDirectStable(String, String, String, int) to be
                        // declared on the activity's own class.
                        Method direct = owner.getClass().getDeclaredMethod("switchToChannelDirectStable", String.class, String.class, String.class, int.class);
                        direct.setAccessible(true);
                        direct.invoke(owner, streamId, title, url, epgIndex);
                        String name = categoryName(owner, category, "live");
                        // categoryId on the activity is overwritten after the switch, and only
                        // when the stream's category was found.
                        if (!category.isEmpty()) set(owner, "categoryId", category);
                        // Saving needs a non-adult title and a known, non-adult category name; an
                        // unknown category (null name) is not remembered.
                        if (!isAdultText(title) && name != null && !isAdultText(name)) {
                            owner.getSharedPreferences("live_last_safe", Context.MODE_PRIVATE).edit()
                                    .putString(expected + "_category", category)
                                    .putString(expected + "_channel", streamId)
                                    .apply();
                        }
                    } catch (Exception e) {
                        Log.e("LiveStateGuard", "Unable to switch live selection", e);
                    }
                }
            };
            // The PIN check here uses only the title and the stream's live category name.
            if ((ParentalGuard.isParentalEnabled(owner) || ParentalGuard.isKids(owner))
                    && (isAdultText(title) || isAdultText(categoryName(owner, category, "live")))) {
                ParentalGuard.showPinDialog(owner, "Contenido para adultos", "Ingresa tu PIN de control parental", open, null);
            } else {
                open.run();
            }
        } catch (Exception e) {
            Log.e("LiveStateGuard", "Unable to validate live selection", e);
        }
    }

    /**
     * Marks the category as selected on catAdapter or categoryAdapter and scrolls the list to its
     * position. It prefers a declared getRvCategories method and falls back to the rvCategories
     * field. Every failure is ignored, and the item is returned either way.
     */
    private static Object selectInitial(Object owner, Object item, int index) {
        try {
            Object adapter = field(owner, "catAdapter");
            if (adapter == null) adapter = field(owner, "categoryAdapter");
            if (adapter != null) adapter.getClass().getMethod("setSelected", String.class).invoke(adapter, category(item));
            Object recycler = null;
            try {
                Method viewGetter = owner.getClass().getDeclaredMethod("getRvCategories");
                viewGetter.setAccessible(true);
                recycler = viewGetter.invoke(owner);
            } catch (NoSuchMethodException ignored) {
                recycler = field(owner, "rvCategories");
            }
            if (recycler != null) recycler.getClass().getMethod("scrollToPosition", int.class).invoke(recycler, index);
        } catch (Exception ignored) {
        }
        return item;
    }

    public static Object initialCategory(Object owner, List<?> categories) {
        try {
            Activity activity = activity(owner);
            if (!valid(owner, activity) || categories == null) return null;
            SharedPreferences prefs = activity.getSharedPreferences("live_last_safe", Context.MODE_PRIVATE);
            String expected = scope(owner, activity);
            String savedCategory = prefs.getString(expected + "_category", "");
            String savedChannel = prefs.getString(expected + "_channel", "");
            Object first = null;
            int firstIndex = 0;
            // index counts every entry, including skipped null and adult ones, so it matches the
            // list position used for scrolling. For example, with [adult, News, Sports] and Sports
            // saved, Sports is selected at index 2.
            int index = -1;
            for (Object item : categories) {
                index++;
                if (item == null || adult(activity, item)) continue;
                if (first == null) {
                    first = item;
                    firstIndex = index;
                }
                // A saved category is restored only together with a non-empty saved channel. The
                // channel is then handed to the owner through pendingRestoreChannelId.
                if (!savedChannel.isEmpty() && savedCategory.equals(category(item))) {
                    set(owner, "pendingRestoreChannelId", savedChannel);
                    return selectInitial(owner, item, index);
                }
            }
            // Without a match, the first non-adult category is used; null comes back when the list
            // is empty or every entry is null or adult.
            return first == null ? null : selectInitial(owner, first, firstIndex);
        } catch (Exception e) {
            Log.w("LiveStateGuard", "Unable to restore live selection", e);
            return null;
        }
    }

    private LiveStateGuard() {}
}
