/*
 * Helpers for IPTV requests: naming an error, copying session values out of a static cache by
 * reflection, hashing those values into a hex generation id, encoding query values, and
 * normalising a server's base address.
 */
package com.dorvera.tv.utils;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;

public final class IptvRequest354 {
    private IptvRequest354(){}

    public static String reason(Throwable error) {
        return error == null ? "NetworkError" : error.getClass().getSimpleName();
    }

    /**
     * Reads static cache and lock fields, so get(null) requires both to be static. The copy is
     * taken under that lock in the order server, username, password, token, userId, with a missing
     * value becoming an empty string. Any failure becomes IllegalStateException.
     */
    public static String[] snapshot(Object active) {
        try {
            active.getClass().getMethod("getServerUrl").invoke(active);
            Field cacheField = active.getClass().getDeclaredField("cache");
            cacheField.setAccessible(true);
            Field lockField = active.getClass().getDeclaredField("lock");
            lockField.setAccessible(true);
            Object lock = lockField.get(null);
            synchronized (lock) {
                Object unchecked = cacheField.get(null);
                if (!(unchecked instanceof Map)) throw new IllegalStateException("Session unavailable");
                Map<?,?> cache = (Map<?,?>) unchecked;
                return new String[]{entry(cache, "server"), entry(cache, "username"), entry(cache, "password"), entry(cache, "token"), entry(cache, "userId")};
            }
        } catch (Exception ignored) {
            throw new IllegalStateException("Session unavailable");
        }
    }

    private static String entry(Map<?,?> cache, String key) {
        Object value = cache.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    public static String generation(Object active) {
        String[] values = snapshot(active);
        StringBuilder material = new StringBuilder();
        // A length prefix keeps boundaries distinct: "ab" followed by "c" gives "2:ab1:c", whereas
        // "a" followed by "bc" gives "1:a2:bc".
        for (String value : values) material.append(value.length()).append(':').append(value);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(material.toString().getBytes("UTF-8"));
            StringBuilder output = new StringBuilder();
            // Masking with 255 prints each byte as two lowercase hex digits, giving 64 characters
            // in total.
            for (byte item : digest) output.append(String.format(Locale.US, "%02x", item & 255));
            return output.toString();
        } catch (Exception ignored) {
            throw new IllegalStateException("Identity unavailable");
        }
    }

    public static String query(String value) {
        try {
            // Form encoding turns spaces into plus signs, which are rewritten as %20, while a
            // literal plus is already %2B: "a b+c" becomes "a%20b%2Bc".
            return URLEncoder.encode(value == null ? "" : value, "UTF-8").replace("+", "%20");
        } catch (Exception ignored) {
            throw new IllegalStateException("Encoding unavailable");
        }
    }

    public static String base(String value) {
        try {
            URI uri = new URI(value == null ? "" : value.trim());
            String scheme = uri.getScheme();
            if ((!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) || uri.getHost() == null || uri.getRawUserInfo() != null) throw new Exception();
            String path = uri.getRawPath();
            if (path == null) path = "";
            path = path.replaceAll("/+$", "").replaceFirst("(?i)/(?:player_api|get|xmltv)\\.php$", "").replaceAll("/+$", "");
            return scheme.toLowerCase(Locale.US) + "://" + uri.getRawAuthority() + path;
        } catch (Exception ignored) {
            throw new IllegalArgumentException("Dirección IPTV no válida");
        }
    }
}
