/*
 * Opens one Room AppDatabase per IPTV account, naming its file after a SHA-256 hex digest of the
 * trimmed server URL and username. The account comes either from the active session's snapshot or
 * from a service's snapshotServer and snapshotUsername fields, so a service keeps the catalogue it
 * started with even if the session changes. Built databases are cached in a static map for the
 * life of the process, and both public openers are synchronized on the class so open's
 * check-then-put never runs concurrently.
 */
package com.dorvera.tv.utils;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Catalogue database scoped to one IPTV server and username. */
public final class PlaylistCatalogStore {
    /**
     * Keyed by identity hash; entries are never removed.
     */
    private static final Map<String, Object> DATABASES = new HashMap<>();

    private PlaylistCatalogStore() { }

    /** Returns a stable SHA-256 identifier for one exact IPTV server and username. */
    public static String identity(Context context) {
        String server;
        String username;
        try {
            Class<?> sessionClass = Class.forName("com.dorvera.tv.utils.SessionManager");
            // Snapshot index 0 is taken as the server and index 1 as the username; any failure
            // becomes IllegalStateException.
            Object manager = sessionClass.getConstructor(Context.class).newInstance(context.getApplicationContext());
            String[] snapshot = IptvRequest354.snapshot(manager);
            server = snapshot[0];
            username = snapshot[1];
        } catch (Exception exception) { throw new IllegalStateException("Session unavailable"); }
        return identity(server, username);
    }

    private static String identity(String server, String username) {
        String base = server == null ? "" : server.trim().replaceAll("/+$", "");
        String name = username == null ? "" : username.trim();
        String value = base + "\n" + name;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder output = new StringBuilder();
            // 32 digest bytes become 64 lowercase hex characters; & 0xff stops negative bytes from
            // sign-extending.
            for (byte item : bytes) output.append(String.format(Locale.US, "%02x", item & 0xff));
            return output.toString();
        } catch (Exception exception) { throw new IllegalStateException("SHA-256 unavailable", exception); }
    }

    public static synchronized Object getDatabase(Context context) {
        Context app = context.getApplicationContext();
        return open(app, identity(app));
    }

    public static synchronized Object getDatabaseForService(Context context, Object service) {
        try {
            // getDeclaredField searches only the service's own class, not its superclasses.
            java.lang.reflect.Field server = service.getClass().getDeclaredField("snapshotServer");
            server.setAccessible(true);
            java.lang.reflect.Field username = service.getClass().getDeclaredField("snapshotUsername");
            username.setAccessible(true);
            return open(context.getApplicationContext(), identity((String) server.get(service), (String) username.get(service)));
        } catch (Exception exception) { throw new IllegalStateException("Unable to bind playlist catalogue"); }
    }

    /**
     * fallbackToDestructiveMigration makes Room drop and recreate the tables on a schema version
     * mismatch instead of failing.
     */
    private static Object open(Context app, String identity) {
        Object existing = DATABASES.get(identity);
        if (existing != null) return existing;
        try {
            Class<?> database = Class.forName("com.dorvera.tv.data.local.AppDatabase");
            Class<?> room = Class.forName("androidx.room.Room");
            java.lang.reflect.Method builder = room.getMethod("databaseBuilder", Context.class, Class.class, String.class);
            Object value = builder.invoke(null, app, database, "entreteni2tv_" + identity + ".db");
            Object fallback = value.getClass().getMethod("fallbackToDestructiveMigration").invoke(value);
            Object built = fallback.getClass().getMethod("build").invoke(fallback);
            DATABASES.put(identity, built);
            return built;
        } catch (Exception exception) { throw new IllegalStateException("Unable to open playlist catalogue", exception); }
    }

    /**
     * Produces the same file name open uses, without opening or caching a database.
     */
    public static String getActiveDatabaseName(Context context) { return "entreteni2tv_" + identity(context) + ".db"; }

    /** Returns the account scope key of the active session. */
    public static String scopeKey(Context context) { return identity(context); }
}
