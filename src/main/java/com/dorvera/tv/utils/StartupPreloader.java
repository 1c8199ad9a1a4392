/*
 * Runs one background preload at a time that fetches the remote configuration and copies its app
 * fields into "startup_config", which StartupFlow reads. It caches the raw configuration plus
 * announcement and recommendation JSON in "panel_preload", then gathers image URLs from those
 * responses and preloads them through Glide. If the configuration fetch or check fails, nothing is
 * written, so earlier cached values stay in place.
 */
package com.dorvera.tv.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Prepara datos y recursos visuales del panel durante el arranque.
 */
public final class StartupPreloader {

    private static final String API = "https://media-host.example/api/";
    private static final String TAG = "PanelPreloader";
    /**
     * compareAndSet in start lets only one caller launch a thread, and the finally block clears
     * the flag so a later call can refresh.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);
    /**
     * Zero until a preload succeeds in this process; volatile so isReady on other threads sees the
     * worker's write.
     */
    private static volatile long readyAt = 0L;

    private StartupPreloader() {
    }

    public static void start(Context context) {
        if (context == null || !RUNNING.compareAndSet(false, true)) {
            return;
        }
        // Keeps the application context so the thread does not hold on to an activity.
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                preload(app);
                readyAt = System.currentTimeMillis();
                Log.i(TAG, "Recursos del panel preparados");
            } catch (Throwable e) {
                Log.w(TAG, "Se conservara la ultima cache valida", e);
            } finally {
                RUNNING.set(false);
            }
        }, "dorvera-panel-preloader").start();
    }

    public static boolean isReady() {
        return readyAt > 0L;
    }

    private static void preload(Context context) throws Exception {
        // The timestamp makes each request URL unique, so no intermediate cache can return an old
        // configuration.
        String configRaw = fetch(API + "config.php?preload=" + System.currentTimeMillis());
        JSONObject config = new JSONObject(configRaw);
        // Throwing before any editor is opened leaves both preference files unchanged.
        if (!config.optBoolean("success", false)) {
            throw new IllegalStateException("Configuracion remota invalida");
        }
        JSONObject app = config.optJSONObject("app");
        JSONObject features = config.optJSONObject("remote_config");
        if (app == null) app = new JSONObject();
        if (features == null) features = new JSONObject();

        SharedPreferences.Editor startup = context.getSharedPreferences("startup_config", Context.MODE_PRIVATE).edit();
        // Missing fields fall back to the defaults written here, so an absent intro_enabled is
        // stored as true.
        startup.putBoolean("intro_enabled", app.optBoolean("intro_enabled", true));
        startup.putString("intro_vertical_url", app.optString("intro_vertical_url", ""));
        startup.putString("intro_horizontal_url", app.optString("intro_horizontal_url", ""));
        startup.putInt("update_min_version_code", app.optInt("update_min_version_code", 1));
        startup.putInt("update_latest_version_code", app.optInt("update_latest_version_code", 0));
        startup.putString("update_latest_version_name", app.optString("update_latest_version_name", ""));
        startup.putString("update_apk_url", app.optString("update_apk_url", ""));
        startup.putBoolean("update_force", app.optBoolean("update_force", false));
        startup.putString("update_release_notes", app.optString("update_release_notes", ""));
        startup.putLong("panel_preload_ready_at", System.currentTimeMillis());
        startup.putInt("panel_preload_revision", config.optInt("revision", 0));
        // commit writes synchronously, which is fine on this worker thread, so the startup values
        // are saved before the optional fetches begin.
        startup.commit();

        SharedPreferences.Editor cache = context.getSharedPreferences("panel_preload", Context.MODE_PRIVATE).edit();
        cache.putString("config_json", configRaw);
        cache.putLong("updated_at", System.currentTimeMillis());
        // Drops URLs repeated across responses while keeping discovery order, so each image is
        // preloaded once.
        Set<String> images = new LinkedHashSet<>();
        collectImageUrls(config, images);

        // A failure here only skips this key and its images; the other fetches still run.
        prefetchJson(cache, "announcements", API + "announcements.php", images);
        for (String section : new String[]{"banner", "home_row", "movies", "series"}) {
            prefetchJson(cache, "recommendations_" + section,
                    API + "recommendations.php?section=" + section, images);
        }
        cache.commit();

        for (String image : images) {
            warmGlide(context, image);
        }
        Log.i(TAG, "Revision " + config.optInt("revision", 0) + ", recursos visuales " + images.size());
    }

    private static void prefetchJson(SharedPreferences.Editor cache, String key,
                                     String url, Set<String> images) {
        try {
            String json = fetch(url);
            // The body is stored before parsing, so a response that is not a JSON object is still
            // cached, but its images are not collected.
            cache.putString(key, json);
            collectImageUrls(new JSONObject(json), images);
        } catch (Throwable ignored) {
            Log.d(TAG, "Recurso opcional no disponible: " + key);
        }
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A stalled server fails after 5 seconds connecting or 7 reading instead of hanging the
        // thread.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(7000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("User-Agent", "Entreteni2TV-PLUS/3.0.7 preload");
        int status = connection.getResponseCode();
        // For example, a 304 or 404 throws with the code in its message.
        if (status < 200 || status >= 300) {
            connection.disconnect();
            throw new IllegalStateException("HTTP " + status);
        }
        try (InputStream stream = connection.getInputStream();
             BufferedReader reader = new BufferedReader(
                     new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            StringBuilder body = new StringBuilder();
            char[] buffer = new char[8192];
            int read;
            while ((read = reader.read(buffer)) >= 0) {
                body.append(buffer, 0, read);
            }
            return body.toString();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Walks the tree depth first; only strings held directly as object values are tested, while
     * strings inside arrays reach neither branch and are ignored.
     */
    private static void collectImageUrls(Object value, Set<String> target) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            JSONArray names = object.names();
            if (names == null) return;
            for (int i = 0; i < names.length(); i++) {
                Object child = object.opt(names.optString(i));
                if (child instanceof String && looksLikeImage((String) child)) {
                    target.add((String) child);
                } else {
                    collectImageUrls(child, target);
                }
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                collectImageUrls(array.opt(i), target);
            }
        }
    }

    private static boolean looksLikeImage(String value) {
        // Also accepts https; the lower-cased copy lets a .JPG suffix match, even when a query
        // string follows it.
        if (value == null || !value.startsWith("http")) return false;
        String url = value.toLowerCase(Locale.US);
        return url.contains(".png") || url.contains(".jpg") || url.contains(".jpeg")
                || url.contains(".webp") || url.contains("/image/") || url.contains("image.tmdb.org");
    }

    private static void warmGlide(Context context, String url) {
        try {
            // Reflection means the class compiles without Glide; if Glide is absent the lookup
            // throws and the URL is only logged.
            Class<?> glide = Class.forName("com.bumptech.glide.Glide");
            Object manager = glide.getMethod("with", Context.class).invoke(null, context);
            Object request = manager.getClass().getMethod("load", String.class).invoke(manager, url);
            request.getClass().getMethod("preload").invoke(request);
        } catch (Throwable ignored) {
            Log.d(TAG, "No se pudo precargar " + url);
        }
    }
}
