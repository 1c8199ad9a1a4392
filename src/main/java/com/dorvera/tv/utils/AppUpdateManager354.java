/*
 * Checks a remote configuration endpoint for newer app versions, offers or forces the update, and
 * verifies a downloaded package before it is installed. Lifecycle callbacks keep a weak reference
 * to the resumed host activity, and a single AUTO runnable on the main handler schedules
 * background checks. Successful checks repeat every five minutes, while failures back off up to
 * five minutes apart. Each network fetch runs on its own thread, and the result is posted back to
 * the main thread, where all shared static state is read and written. An Offer parsed from the
 * config JSON is saved to the "startup_config" preferences and decides whether to show a dialog,
 * launch the update screen directly, or do nothing. Verification hashes the downloaded file and
 * checks its package name, version code and signing certificate against a freshly fetched Offer.
 */
package com.dorvera.tv.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class AppUpdateManager354 {

    /**
     * The only package address accepted from the configuration. It is also the one always passed
     * to the update screen, whatever the configuration says.
     */
    private static final String OFFICIAL_APK = "https://downloads.example/Entreteni2TV-PLUS.apk";

    /**
     * Lowercase hex SHA-256 of the expected signing certificate, compared with the single signer
     * of the downloaded archive.
     */
    private static final String CERTIFICATE =
            "3cb6b7e78e87c677e7febfd739945288691c7ea410bd3a78f6ec77a1089a84cf";

    private static String configUrl = "https://panel.example/api/config.php";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Keys in the form "versionCode:required" for update prompts already shown in this process.
     * Automatic checks skip these keys; a manual check does not. The set lives only in memory, so
     * it is empty again after a process restart.
     */
    private static final Set<String> shown = new HashSet<>();
    /**
     * Activities that currently have a verification thread running. Weak keys let a destroyed
     * activity drop out without removal.
     */
    private static final Set<Activity> verifying = Collections.newSetFromMap(new WeakHashMap<>());

    private static AlertDialog dialog;

    private static boolean registered;

    /**
     * True while a fetch thread is running. It is set and cleared only on the main thread, so at
     * most one configuration request is in flight.
     */
    private static boolean inFlight;

    /**
     * lastSuccess and retryAt are SystemClock.elapsedRealtime milliseconds. A value of 0 means no
     * success yet, or no pending backoff.
     */
    private static long lastSuccess;

    private static long retryAt;

    /**
     * Count of consecutive failed checks, capped at 6, used as the exponent of the retry backoff.
     */
    private static int failures;

    private static Offer latest;

    private static WeakReference<Activity> foreground = new WeakReference<>(null);

    private AppUpdateManager354() {
    }

    private static boolean live(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Only these two activity classes, matched by fully qualified name, trigger automatic checks
     * on resume.
     */
    private static boolean host(Activity activity) {

        String name = activity.getClass().getName();

        return name.equals("com.dorvera.tv.ui.home.MainActivity")
                || name.equals("com.dorvera.tv.ui.tv.TvMainActivity");
    }

    /**
     * Installs the lifecycle callbacks once per process. Later calls return immediately because of
     * the static flag.
     */
    private static void register(Activity activity) {

        if (registered) return;

        registered = true;

        activity.getApplication().registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {

                    @Override public void onActivityCreated(Activity a, Bundle savedInstanceState) {}
                    @Override public void onActivityStarted(Activity a) {}

                    @Override
                    public void onActivityResumed(Activity a) {
                        if (host(a)) {
                            onResumed(a);
                        }
                    }

                    @Override
                    public void onActivityPaused(Activity a) {
                        if (foreground.get() == a) {
                            foreground.clear();
                            MAIN.removeCallbacks(AUTO);
                        }
                    }

                    @Override public void onActivityStopped(Activity a) {}
                    @Override public void onActivitySaveInstanceState(Activity a, Bundle outState) {}
                    // A destroyed activity is treated like a paused one, so a foreground reference
                    // to it is cleared.
                    @Override public void onActivityDestroyed(Activity a) { onActivityPaused(a); }
                });
    }

    /**
     * UpdateFlow359 is notified even when the activity is finishing or destroyed. The first
     * automatic check waits at least 900 ms, or until the backoff ends. For example, with retryAt
     * at 0 the difference is negative and the delay becomes 900 ms; with 20 s of backoff left it
     * is 20 000 ms.
     */
    public static void onResumed(Activity activity) {
        UpdateFlow359.appResumed(activity);
        if (!live(activity)) return;

        register(activity);

        foreground = new WeakReference<>(activity);
        MAIN.removeCallbacks(AUTO);

        MAIN.postDelayed(
                AUTO,
                Math.max(900, retryAt - SystemClock.elapsedRealtime())
        );
    }

    /**
     * Used for user-started and explicit checks. Unlike onResumed, it runs check immediately and,
     * when manual, shows a progress toast first.
     */
    public static void checkForUpdates(Activity activity, boolean manual) {

        if (!live(activity)) return;

        register(activity);

        foreground = new WeakReference<>(activity);

        if (manual) {
            Toast.makeText(activity, "Comprobando actualizaciones…", Toast.LENGTH_SHORT).show();
        }

        check(activity, manual);
    }

    /**
     * Scheduled check. It reads the foreground activity at run time, so it does nothing once the
     * activity has been paused or destroyed.
     */
    private static final Runnable AUTO = new Runnable() {
        @Override
        public void run() {

            Activity activity = foreground.get();

            if (live(activity)) {
                check(activity, false);
            }
        }
    };

    /**
     * Returns at once while another fetch is running.
     */
    private static void check(Activity activity, boolean manual) {

        if (!live(activity) || inFlight) return;

        long now = SystemClock.elapsedRealtime();

        // Within 60 s of a successful fetch, an automatic check re-offers the cached result
        // instead of going to the network. It then schedules the next check for five minutes after
        // that success; for example, 20 s after success the delay is 280 000 ms.
        if (!manual && lastSuccess > 0 && now - lastSuccess < 60_000) {

            if (latest != null) {
                present(activity, latest, false);
            }

            MAIN.removeCallbacks(AUTO);
            MAIN.postDelayed(
                    AUTO,
                    Math.max(900, 300_000 - (now - lastSuccess))
            );
            return;
        }

        // During backoff, an automatic check only schedules itself for the moment the backoff
        // ends. Manual checks ignore both the 60 s window and the backoff.
        if (!manual && now < retryAt) {

            MAIN.postDelayed(
                    AUTO,
                    retryAt - now
            );

            return;
        }

        inFlight = true;

        // The application context is captured for the background thread, so saving preferences
        // there does not depend on the activity.
        Context context = activity.getApplicationContext();

        new Thread(new Runnable() {

            @Override
            public void run() {

                Offer offer = null;

                try {

                    // Any exception from fetching or parsing leaves offer null, and the
                    // main-thread block counts that as a failure.
                    offer = fetchOffer();
                    offer.save(context);

                } catch (Exception ignored) {
                }

                Offer result = offer;

                MAIN.post(new Runnable() {

                    @Override
                    public void run() {

                        // Runs on the main thread, so the static state below is changed only on
                        // that thread.
                        inFlight = false;

                        Activity current = foreground.get();

                        if (result == null) {

                            // The backoff doubles from 15 s with each consecutive failure and is
                            // capped at 5 minutes: failures 1 to 5 give 15, 30, 60, 120 and 240 s;
                            // the sixth would be 480 s but is capped to 300 s.
                            failures = Math.min(failures + 1, 6);

                            retryAt = SystemClock.elapsedRealtime() + Math.min(
                                    5 * 60_000L,
                                    15_000L << (failures - 1)
                            );

                            MAIN.removeCallbacks(AUTO);

                            // A retry is scheduled only if some host activity is still in the
                            // foreground; otherwise the next onResumed picks up retryAt.
                            if (live(current)) {

                                MAIN.postDelayed(
                                        AUTO,
                                        retryAt - SystemClock.elapsedRealtime()
                                );
                            }

                            // The failure toast goes to the activity that started the manual
                            // check, not to the current foreground one.
                            if (manual && live(activity)) {

                                Toast.makeText(
                                        activity,
                                        "No se pudo verificar la actualización. Revisa tu conexión.",
                                        Toast.LENGTH_LONG
                                ).show();
                            }

                            return;
                        }

                        latest = result;
                        failures = 0;
                        retryAt = 0;
                        lastSuccess = SystemClock.elapsedRealtime();

                        MAIN.removeCallbacks(AUTO);

                        // The result is shown to whichever host activity is now in the foreground,
                        // which may differ from the one that started the check. The next automatic
                        // check comes five minutes later.
                        if (live(current)) {

                            present(current, result, manual);

                            MAIN.postDelayed(AUTO, 300_000);
                        }
                    }
                });
            }

        }, "Dorvera-update-check").start();
    }

    /**
     * The query string gets a millisecond timestamp, joined with "&" or "?" depending on whether
     * the URL already has a query. Together with the no-cache settings, this keeps cached
     * configuration from being returned. Any status other than 200, a timeout after 8 s, or a body
     * over 1 048 576 characters raises an exception.
     */
    private static Offer fetchOffer() throws Exception {

        String query = configUrl + (configUrl.contains("?") ? "&" : "?")
                + "fresh=1&update_check=" + System.currentTimeMillis();

        HttpURLConnection connection =
                (HttpURLConnection) new URL(query).openConnection();

        try {

            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(8_000);
            connection.setUseCaches(false);

            connection.setRequestProperty("Cache-Control", "no-cache, no-store");
            connection.setRequestProperty("Accept", "application/json");

            if (connection.getResponseCode() != 200) {
                throw new IOException("Configuration HTTP failure");
            }

            StringBuilder text = new StringBuilder();

            try (Reader reader = new InputStreamReader(
                    connection.getInputStream(),
                    "UTF-8"
            )) {

                char[] buffer = new char[4096];
                int read;

                while ((read = reader.read(buffer)) != -1) {

                    // The limit counts characters already read plus the next chunk, and it is
                    // checked before appending, so the buffer never grows past the limit.
                    if (text.length() + read > 1_048_576) {
                        throw new IOException("Configuration too large");
                    }

                    text.append(buffer, 0, read);
                }
            }

            return new Offer(new JSONObject(text.toString()));

        } finally {
            connection.disconnect();
        }
    }

    private static int installed(Context context) throws Exception {
        return context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0)
                .versionCode;
    }

    /**
     * Shows nothing unless the activity is still the tracked foreground activity.
     */
    private static void present(Activity activity, Offer offer, boolean manual) {

        if (!live(activity) || foreground.get() != activity) return;

        try {

            int current = installed(activity);

            // When the offered code is not newer than the installed one, only a manual check
            // reports that the app is current.
            if (!offer.available(current)) {

                if (manual) {

                    Toast.makeText(
                            activity,
                            "Tu aplicación está actualizada a la última versión.",
                            Toast.LENGTH_LONG
                    ).show();
                }

                return;
            }

            String key = offer.key(current);

            // Only one update dialog can be open at a time.
            if (dialog != null && dialog.isShowing()) return;

            if (!manual && shown.contains(key)) return;

            // A required update skips the dialog and opens the update screen at once. Its key is
            // recorded, so automatic checks do not relaunch it in this process.
            if (offer.required(current)) {

                launch(activity, offer, current);

                shown.add(key);
                return;
            }

            AlertDialog created = new AlertDialog.Builder(activity)
                    .setTitle("Actualización disponible")
                    .setMessage(
                            "Hay una nueva versión de Dorvera TV+"
                                    + (offer.name.isEmpty() ? "." : " (" + offer.name + ").")
                                    + "\n\n"
                                    + offer.notes
                    )
                    .setPositiveButton(
                            "Actualizar",
                            (d, which) -> launch(activity, offer, current)
                    )
                    .setNegativeButton("Ahora no", (d, which) -> {})
                    .setCancelable(true)
                    .create();

            // Clears the static reference only if it still points to this dialog, so a newer
            // dialog is not forgotten when an older one is dismissed.
            created.setOnDismissListener(d -> {
                if (dialog == created) {
                    dialog = null;
                }
            });

            created.show();

            dialog = created;

            shown.add(key);

        } catch (Exception ignored) {
        }
    }

    /**
     * Starts the update screen by class name. It passes the fixed package address, the version
     * name and notes, whether the update is forced, and the calling activity's class to return to.
     */
    private static void launch(Activity activity, Offer offer, int current) {

        if (!live(activity)) return;

        Intent intent = new Intent()
                .setClassName(activity, "com.dorvera.tv.ui.auth.UpdateActivity");

        intent
                .putExtra("apk_url", OFFICIAL_APK)
                .putExtra("version_name", offer.name)
                .putExtra("force", offer.required(current))
                .putExtra("next_class", activity.getClass().getName())
                .putExtra("release_notes", offer.notes)
                .putExtra("return_to_existing", true);

        activity.startActivity(intent);
    }

    /**
     * Marks the cached offer as already shown so automatic checks do not prompt again. The key is
     * built exactly like Offer.key. For example, a cached latest version of 42 that is not forced
     * and is at or above the minimum gives "42:false".
     */
    public static void onUpdateScreenOpened(Activity activity) {

        try {

            SharedPreferences preferences = activity.getSharedPreferences("startup_config", Context.MODE_PRIVATE);

            int latest = preferences.getInt("update_latest_version_code", 0);

            boolean forced = preferences.getBoolean("update_force", false) || installed(activity) < preferences.getInt("update_min_version_code", 1);

            if (latest > installed(activity)) {
                shown.add(latest + ":" + forced);
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Decides from the saved preferences alone, without any network access, whether a cached newer
     * version still needs a prompt in this process. Any error returns false.
     */
    public static boolean shouldShowCachedUpdate(Context context) {

        try {

            SharedPreferences preferences = context.getSharedPreferences("startup_config", Context.MODE_PRIVATE);

            int current = installed(context);

            int latest = preferences.getInt("update_latest_version_code", 0);

            boolean required = preferences.getBoolean("update_force", false) || current < preferences.getInt("update_min_version_code", 1);

            return latest > current
                    && !shown.contains(latest + ":" + required);

        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns without work if this activity already has a verification running. The result is
     * handled on the main thread by calling the activity's public no-argument method
     * installVerifiedDownloaded on success, or showUpdateDialog on failure, by reflection. If the
     * activity lacks the method, the reflection exception is ignored.
     */
    public static void verifyDownloaded(Activity activity) {

        if (!live(activity)) return;

        if (!verifying.add(activity)) return;

        Toast.makeText(
                activity,
                "Verificando la actualización…",
                Toast.LENGTH_SHORT
        ).show();

        new Thread(new Runnable() {

            @Override
            public void run() {

                boolean ok = false;

                try {

                    File directory =
                            activity.getExternalFilesDir(
                                    Environment.DIRECTORY_DOWNLOADS
                            );

                    if (directory == null) {
                        throw new IOException("Download unavailable");
                    }

                    File file =
                            new File(
                                    directory,
                                    "Entreteni2TV-PLUS-update.apk"
                            );

                    // A fresh offer is fetched instead of using the cached one, so the file is
                    // checked against the hash and version currently published by the
                    // configuration.
                    Offer offer = fetchOffer();

                    validateDownloaded(activity, file, offer);

                    ok = true;

                } catch (Exception ignored) {
                }

                boolean result = ok;

                MAIN.post(new Runnable() {

                    @Override
                    public void run() {

                        verifying.remove(activity);

                        if (!live(activity)) return;

                        try {

                            if (result) {

                                activity.getClass()
                                        .getMethod("installVerifiedDownloaded")
                                        .invoke(activity);

                            } else {

                                Toast.makeText(
                                        activity,
                                        "No se pudo verificar la actualización oficial. Revisa tu conexión y descárgala nuevamente.",
                                        Toast.LENGTH_LONG
                                ).show();

                                activity.getClass()
                                        .getMethod("showUpdateDialog")
                                        .invoke(activity);
                            }

                        } catch (Exception ignored) {
                        }
                    }
                });
            }

        }, "Dorvera-update-verify").start();
    }

    /**
     * Masks each byte with 255 so negative bytes print as unsigned values, two lowercase hex
     * digits each. A 32-byte SHA-256 digest gives 64 characters, the format that
     * validateDownloaded and CERTIFICATE expect.
     */
    private static String hex(byte[] bytes) {

        StringBuilder output = new StringBuilder();

        for (byte value : bytes) {

            output.append(
                    String.format(
                            Locale.US,
                            "%02x",
                            value & 255
                    )
            );
        }

        return output.toString();
    }

    /**
     * Each check throws on failure, in this order: the offer's hash is 64 lowercase hex characters
     * and the file exists and is non-empty; the file's SHA-256 matches that hash; the archive
     * declares package com.dorvera.tv with exactly the offered version code, and that code is
     * newer than the installed one; and the archive has exactly one signature, whose SHA-256
     * equals CERTIFICATE.
     */
    private static void validateDownloaded(Context context, File file, Offer offer) throws Exception {

        if (!offer.sha256.matches("[0-9a-f]{64}")
                || !file.isFile()
                || file.length() == 0) {

            throw new IOException("Missing release integrity");
        }

        MessageDigest digest = MessageDigest.getInstance("SHA-256");

        try (InputStream stream = new FileInputStream(file)) {

            byte[] buffer = new byte[65536];
            int read;

            while ((read = stream.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }

        if (!offer.sha256.equals(hex(digest.digest()))) {
            throw new IOException("Release hash mismatch");
        }

        PackageInfo archive =
                context.getPackageManager().getPackageArchiveInfo(
                        file.getAbsolutePath(),
                        PackageManager.GET_SIGNATURES
                );

        if (archive == null
                || !"com.dorvera.tv".equals(archive.packageName)
                || archive.versionCode != offer.code
                || !offer.available(installed(context))) {

            throw new IOException("Release version mismatch");
        }

        if (archive.signatures == null
                || archive.signatures.length != 1
                || !CERTIFICATE.equals(
                hex(MessageDigest.getInstance("SHA-256")
                        .digest(archive.signatures[0].toByteArray()))
        )) {

            throw new IOException("Release certificate mismatch");
        }
    }

    /**
     * Update data parsed from the configuration JSON. The constructor rejects responses with
     * success set to false, a non-positive version code, a minimum below 1, or a package address
     * other than OFFICIAL_APK.
     */
    static final class Offer {

        final int code;
        final int minimum;

        final String name;
        final String url;

        final boolean force;

        final String notes;
        final String sha256;

        Offer(JSONObject root) throws Exception {

            if (!root.optBoolean("success", true)) {
                throw new IOException("Configuration unavailable");
            }

            JSONObject remote = root.optJSONObject("remote_config");

            JSONObject update =
                    remote == null
                            ? null
                            : remote.optJSONObject("update");

            // The remote_config.update block is used only when its latestVersionCode is positive.
            // Otherwise the root "app" object is read with its update_-prefixed keys.
            boolean remoteEnabled = update != null
                    && update.optInt("latestVersionCode", 0) > 0;

            JSONObject selected =
                    remoteEnabled ? update : root.optJSONObject("app");

            if (selected == null) {
                throw new IOException("Missing update configuration");
            }

            code = selected.optInt(
                    remoteEnabled ? "latestVersionCode" : "update_latest_version_code",
                    0
            );

            minimum = selected.optInt(
                    remoteEnabled ? "minVersionCode" : "update_min_version_code",
                    1
            );

            name = selected.optString(
                    remoteEnabled ? "latestVersionName" : "update_latest_version_name",
                    ""
            );

            url = selected.optString(
                    remoteEnabled ? "apkUrl" : "update_apk_url",
                    ""
            );

            force = selected.optBoolean(
                    remoteEnabled ? "force" : "update_force",
                    false
            );

            notes = selected.optString(
                    remoteEnabled ? "releaseNotes" : "update_release_notes",
                    ""
            );

            // The hash is read only from the remote block and is lowercased, so it can be compared
            // with the output of hex.
            sha256 = remoteEnabled
                    ? selected.optString("sha256", "").toLowerCase(Locale.US)
                    : "";

            if (code <= 0
                    || minimum < 1
                    || !OFFICIAL_APK.equals(url)) {

                throw new IOException("Invalid update configuration");
            }
        }

        boolean available(int current) {
            return code > current;
        }

        /**
         * Forced when the config sets force or the installed version is below the minimum. For
         * example, installed 10 with minimum 12 is required even when force is false.
         */
        boolean required(int current) {
            return force || current < minimum;
        }

        /**
         * Key used to remember shown prompts. For example, version 42 that is not required gives
         * "42:false". If the same version later becomes required, the key changes, so it is
         * prompted again.
         */
        String key(int current) {
            return code + ":" + required(current);
        }

        /**
         * Writes every field to the "startup_config" preferences read by shouldShowCachedUpdate
         * and onUpdateScreenOpened. apply saves the values asynchronously.
         */
        void save(Context context) {

            context.getSharedPreferences("startup_config", Context.MODE_PRIVATE)
                    .edit()
                    .putInt("update_latest_version_code", code)
                    .putInt("update_min_version_code", minimum)
                    .putString("update_latest_version_name", name)
                    .putString("update_apk_url", url)
                    .putBoolean("update_force", force)
                    .putString("update_release_notes", notes)
                    .putString("update_sha256", sha256)
                    .apply();
        }
    }
}
