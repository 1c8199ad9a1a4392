/*
 * Keeps a four-digit parental PIN per account and per active profile in the private preferences
 * file parental_profiles358, and falls back to ParentalGuard's legacy PIN storage when no profile
 * is active or any step throws. Other classes are reached by reflection:
 * PlaylistCatalogStore.identity gives the account, SessionManager gives the profile id, and
 * Offline356's cached JSON gives a per-profile reset time. Each account's data is one JSON object
 * with the keys pin:<id> and reset:<id>. A reset time newer than the stored one sets that
 * profile's PIN back to 0000 once. getPin and setPin are synchronized on the class, and setPin
 * calls getPin before writing.
 */
package com.dorvera.tv.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Method;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ParentalProfile358 {
    private ParentalProfile358() {}

    /**
     * Invokes a static method, using a null receiver, that is declared on the given class with
     * exactly these parameter types; it is made accessible even if private, and lookup or
     * invocation failures propagate to the caller.
     */
    private static Object call(Class<?> type, String name, Class<?>[] t, Object... a) throws Exception {
        Method m = type.getDeclaredMethod(name, t);
        m.setAccessible(true);
        return m.invoke(null, a);
    }

    /**
     * The account key is the result of PlaylistCatalogStore.identity passed through
     * String.valueOf, so a null result becomes the text null.
     */
    private static String account(Context context) throws Exception {
        return String.valueOf(call(Class.forName("com.dorvera.tv.utils.PlaylistCatalogStore"), "identity",
                new Class<?>[]{Context.class}, context));
    }

    /**
     * Creates a new SessionManager through its Context constructor and reads the public
     * getActiveProfileId; callers treat zero or less as no active profile.
     */
    private static int profile(Context context) throws Exception {
        Object s = Class.forName("com.dorvera.tv.utils.SessionManager")
                .getConstructor(Context.class).newInstance(context);
        return ((Number) s.getClass().getMethod("getActiveProfileId").invoke(s)).intValue();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("parental_profiles358", Context.MODE_PRIVATE);
    }

    /**
     * Returns the profile's parental_reset_at as epoch milliseconds, or 0 when the cache, the
     * profile or the field is missing or the text does not parse; only the first 25 entries of
     * profiles are searched.
     */
    private static long parentalResetAt(Context context, int profileId) throws Exception {
        Class<?> type = Class.forName("com.dorvera.tv.utils.Offline356");
        JSONObject cached = (JSONObject) call(type, "cached", new Class<?>[]{Context.class, String.class},
                context, String.valueOf(call(type, "scope", new Class<?>[]{Context.class}, context)));
        JSONArray profiles = cached == null ? null : cached.optJSONArray("profiles");
        for (int i = 0; profiles != null && i < Math.min(25, profiles.length()); i++) {
            JSONObject profile = profiles.optJSONObject(i);
            if (profile == null || profile.optInt("id") != profileId) continue;
            String raw = profile.optString("parental_reset_at", "");
            if (raw.isEmpty()) return 0L;
            // Rewrites offsets into the form the Z pattern accepts: a trailing Z becomes +0000,
            // and +05:30 becomes +0530.
            raw = raw.replaceFirst("Z$", "+0000").replaceFirst("([+-][0-9]{2}):([0-9]{2})$", "$1$2");
            SimpleDateFormat format = new SimpleDateFormat(raw.contains(".") ? "yyyy-MM-dd'T'HH:mm:ss.SSSZ" : "yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date parsed = format.parse(raw, position);
            // Non-lenient parsing, plus the check that the ParsePosition reached the end, rejects
            // trailing text; a negative time is clamped to 0.
            return parsed != null && position.getIndex() == raw.length() ? Math.max(0L, parsed.getTime()) : 0L;
        }
        return 0L;
    }

    /**
     * Writes the account's JSON and a last-used time, then removes all but the 7 most recently
     * used other accounts, so at most 8 accounts remain; with 9 others stored, the 2 oldest lose
     * both keys. commit writes synchronously.
     */
    private static void save(Context context, String account, JSONObject profiles) throws Exception {
        SharedPreferences p = prefs(context);
        SharedPreferences.Editor editor = p.edit()
                .putString("account:" + account, profiles.toString())
                .putLong("used:" + account, System.currentTimeMillis());
        List<String> accounts = new ArrayList<>();
        for (String key : p.getAll().keySet()) {
            if (key.startsWith("account:") && !key.equals("account:" + account)) {
                accounts.add(key.substring(8));
            }
        }
        accounts.sort((a, b) -> Long.compare(p.getLong("used:" + b, 0L), p.getLong("used:" + a, 0L)));
        for (int i = 7; i < accounts.size(); i++) {
            editor.remove("account:" + accounts.get(i)).remove("used:" + accounts.get(i));
        }
        editor.commit();
    }

    public static synchronized String getPin(Context context) {
        if (context == null) return "0000";
        try {
            String account = account(context);
            int id = profile(context);
            if (id <= 0) return legacy(context);
            JSONObject profiles = new JSONObject(prefs(context).getString("account:" + account, "{}"));
            String key = String.valueOf(id);
            long reset = parentalResetAt(context, id);
            // Applies a server reset once. If the stored reset is 0 and the fetched one is 1000,
            // the PIN becomes 0000 and 1000 is stored; a later call that again fetches 1000 leaves
            // a newly chosen PIN alone.
            if (reset > profiles.optLong("reset:" + key)) {
                profiles.put("pin:" + key, "0000").put("reset:" + key, reset);
                save(context, account, profiles);
            }
            String pin = profiles.optString("pin:" + key, "");
            // A missing or malformed stored PIN falls back to the legacy value.
            return pin.matches("[0-9]{4}") ? pin : legacy(context);
        } catch (Exception ignored) {
            return legacy(context);
        }
    }

    /**
     * Reads ParentalGuard.getPinLegacy358, or returns 0000 if that call fails.
     */
    private static String legacy(Context context) {
        try {
            return (String) call(Class.forName("com.dorvera.tv.utils.ParentalGuard"), "getPinLegacy358",
                    new Class<?>[]{Context.class}, context);
        } catch (Exception ignored) {
            return "0000";
        }
    }

    public static synchronized void setPin(Context context, String pin) {
        // Only a trimmed four-digit value is accepted; anything else, and any later exception,
        // leaves storage unchanged.
        if (context == null || pin == null || !pin.trim().matches("[0-9]{4}")) return;
        try {
            String account = account(context);
            int id = profile(context);
            if (id <= 0) {
                call(Class.forName("com.dorvera.tv.utils.ParentalGuard"), "setPinLegacy358",
                        new Class<?>[]{Context.class, String.class}, context, pin.trim());
                return;
            }
            // Any pending reset must be applied first, because otherwise the next getPin would see
            // the newer reset time and overwrite the PIN written here with 0000. The preferences
            // are read again afterwards because getPin may have saved them.
            getPin(context);
            JSONObject profiles = new JSONObject(prefs(context).getString("account:" + account, "{}"));
            profiles.put("pin:" + id, pin.trim());
            save(context, account, profiles);
        } catch (Exception ignored) {}
    }
}
