package com.dorvera.tv.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Recoverable update-session state machine: resolves the update offer, downloads
 * the APK, verifies it and hands it to the system installer. The session phase is
 * persisted so the flow can resume after the activity or process is recreated.
 */
public final class UpdateFlow359 {
    /**
     * Holds "phase", "key", "offer" (serialized JSON), "downloadId" and the two "…Departed" flags.
     * Clearing the file puts the flow back in "idle", because that is the default phase.
     */
    private static final String PREFS = "update_flow359";
    /**
     * Both download paths write to this name in the app-specific external Downloads directory. The
     * direct path first writes a ".part" sibling and renames it on completion.
     */
    private static final String FILE = "Entreteni2TV-PLUS-update.apk";
    /**
     * Used as the source for both download paths, and put into every offer built from the startup
     * cache.
     */
    private static final String URL =
            "https://downloads.example/Entreteni2TV-PLUS.apk";
    /**
     * Request codes for startActivityForResult. result() tells the settings-screen return apart
     * from the installer return by these values.
     */
    private static final int PERMISSION = 35901;
    private static final int INSTALL = 35902;
    /**
     * Worker threads post every phase change and UI update through this main-thread handler.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Kept weak so a destroyed activity is not retained. claim replaces it and destroyed clears
     * it.
     */
    private static WeakReference<Activity> owner = new WeakReference<>(null);
    /**
     * The single prompt dialog. prompt does nothing while it is showing, and its dismiss listener
     * clears it.
     */
    private static AlertDialog dialog;
    /**
     * Set while a resolve or verify thread runs and cleared in their main-thread posts. It keeps
     * start, verify, install, automatic prompting on resume and appResumed from overlapping that
     * work.
     */
    private static boolean busy;
    /**
     * True between resume and paused for the owner. Polling, automatic install after verification,
     * and verify-after-permission only run while it is set.
     */
    private static boolean resumed;
    /**
     * Volatile because it is read by poll and the POLL tick. It keeps a second direct-download
     * thread from starting while one is active.
     */
    private static volatile boolean directRunning;
    /**
     * Counts consecutive polls that saw zero bytes. At 6 polls, roughly 4.5 s at the 750 ms
     * spacing, the flow abandons DownloadManager for a direct download.
     */
    private static int stalledPolls;
    private static volatile boolean cleanupRunning;
    /**
     * Installed version code at which cleanup last finished. The -1 start value never equals a
     * real version, so the first appResumed call always checks the file.
     */
    private static int cleanupVersion = -1;
    /**
     * Key of the offer currently being worked on, set by start after saving and by verify from the
     * stored key.
     */
    private static String workingKey = "";
    /**
     * One poll tick. If the owner is gone or paused it does nothing and posts no new tick, which
     * ends the loop; otherwise poll reschedules it through schedule.
     */
    private static final Runnable POLL = new Runnable() {
        @Override public void run() {
            Activity activity = owner.get();
            if (live(activity) && resumed) poll(activity);
        }
    };

    private UpdateFlow359() {}

    /**
     * An activity that is null, finishing or destroyed counts as not live, and every UI path
     * checks this before touching views or dialogs.
     */
    private static boolean live(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Uses the integer versionCode so it can be compared directly with an offer's code. A failed
     * package lookup throws, and callers treat that as a failed check.
     */
    private static int installed(Context context) throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }

    /**
     * getExternalFilesDir returns null when shared storage is unavailable. Throwing here lets the
     * callers' catch blocks take their fallback path.
     */
    private static File file(Context context) throws IOException {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) throw new IOException("Storage unavailable");
        return new File(dir, FILE);
    }

    /**
     * Finds the first declared method (inherited ones are not searched) with this name and
     * argument count, and calls it statically when target is a Class. For example,
     * invoke(activity, "continueFlow") looks only at the activity's own class. A checked cause is
     * unwrapped so callers catch the real exception; an Error cause stays wrapped.
     */
    private static Object invoke(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method method : type.getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getParameterTypes().length != args.length) continue;
            method.setAccessible(true);
            try {
                return method.invoke(target instanceof Class ? null : target, args);
            } catch (InvocationTargetException wrapped) {
                Throwable cause = wrapped.getCause();
                if (cause instanceof Exception) throw (Exception) cause;
                throw wrapped;
            }
        }
        // Reached when no declared method has the requested name and argument count.
        throw new NoSuchMethodException(name);
    }

    /**
     * Calls the static fetchOffer on AppUpdateManager354 by reflection. It is only called from
     * start's worker thread, and any exception sends start to the cached offer.
     */
    private static Object fetch() throws Exception {
        return invoke(Class.forName("com.dorvera.tv.utils.AppUpdateManager354"), "fetchOffer");
    }

    /**
     * Builds an Offer from JSON shaped {"remote_config":{"update":{...}}}. This is the same shape
     * serialize writes and stored reads back, so a saved offer round-trips through it.
     */
    private static Object offer(JSONObject update) throws Exception {
        Class<?> type = Class.forName("com.dorvera.tv.utils.AppUpdateManager354$Offer");
        Constructor<?> constructor = type.getDeclaredConstructor(JSONObject.class);
        constructor.setAccessible(true);
        return constructor.newInstance(update);
    }

    /**
     * Reads a declared field by name. key, serialize, code, prompt and the integrity checks depend
     * on the Offer fields code, minimum, name, url, sha256, force and notes existing.
     */
    private static Object field(Object offer, String name) throws Exception {
        Field field = offer.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(offer);
    }

    /**
     * Maps Offer fields back onto the remote-config key names so stored() can rebuild an equal
     * offer later.
     */
    private static JSONObject serialize(Object o) throws Exception {
        JSONObject update = new JSONObject()
                .put("latestVersionCode", field(o, "code"))
                .put("minVersionCode", field(o, "minimum"))
                .put("latestVersionName", field(o, "name"))
                .put("apkUrl", field(o, "url"))
                .put("sha256", field(o, "sha256"))
                .put("force", field(o, "force"))
                .put("releaseNotes", field(o, "notes"));
        return new JSONObject().put("remote_config", new JSONObject().put("update", update));
    }

    /**
     * Builds an offer from the "startup_config" preferences. With nothing cached the code defaults
     * to 0, which available() treats as no update for any positive installed version code.
     */
    private static Object cached(Context context) throws Exception {
        SharedPreferences startup = context.getSharedPreferences("startup_config", Context.MODE_PRIVATE);
        JSONObject update = new JSONObject()
                .put("latestVersionCode", startup.getInt("update_latest_version_code", 0))
                .put("minVersionCode", startup.getInt("update_min_version_code", 1))
                .put("latestVersionName", startup.getString("update_latest_version_name", ""))
                // The startup cache holds version metadata only; the APK
                // location is always the fixed download URL.
                .put("apkUrl", URL)
                .put("sha256", startup.getString("update_sha256", ""))
                .put("force", startup.getBoolean("update_force", false))
                .put("releaseNotes", startup.getString("update_release_notes", ""));
        // The cached offer may be swapped for a staged one by preferActive. If building it fails,
        // a valid staged offer is still used; only when there is none does the original failure
        // propagate.
        try {
            return preferActive(context,
                    offer(new JSONObject().put("remote_config", new JSONObject().put("update", update))));
        } catch (Exception unavailable) {
            Object active = preferActive(context, null);
            if (active != null) return active;
            throw unavailable;
        }
    }

    /**
     * Identity of a release: code, hash and URL joined by colons, e.g. "42:<hash>:<url>". Any
     * change in the three makes save and open discard the old download.
     */
    private static String key(Object offer) throws Exception {
        return field(offer, "code") + ":" + field(offer, "sha256") + ":" + field(offer, "url");
    }

    private static int code(Object offer) throws Exception {
        return (Integer) field(offer, "code");
    }

    /**
     * A strictly higher code is required, so an offer equal to the installed version means nothing
     * to do.
     */
    private static boolean available(Context context, Object offer) throws Exception {
        return code(offer) > installed(context);
    }

    /**
     * Rebuilds the offer saved by save. With nothing saved, an empty object is parsed, so the
     * outcome depends on Offer's constructor; every caller catches the failure.
     */
    private static Object stored(Context context) throws Exception {
        return offer(new JSONObject(prefs(context).getString("offer", "{}")));
    }

    /**
     * commit writes synchronously, so the phase is on disk before the next step, such as leaving
     * for the installer or settings screen.
     */
    private static void phase(Context context, String value) {
        prefs(context).edit().putString("phase", value).commit();
    }

    /**
     * A missing phase reads as "idle", which is why clearing the preferences resets the flow.
     */
    private static String phase(Context context) {
        return prefs(context).getString("phase", "idle");
    }

    /**
     * While a download, permission or installer step is active, the staged offer
     * is used instead of the given one, unless the given one has a version code at
     * least as high or the staged offer is inconsistent.
     */
    private static Object preferActive(Context context, Object freshest) throws Exception {
        // In "idle" or any unlisted phase nothing is staged, so the given offer passes through
        // unchanged, including null.
        String current = phase(context);
        if (!(current.equals("download") || current.equals("ready")
                || current.equals("verified") || current.equals("permission")
                || current.equals("installer"))) {
            return freshest;
        }
        // Any failure reading or checking the staged offer falls back to the given one.
        try {
            Object staged = stored(context);
            String stagedKey = prefs(context).getString("key", "");
            // The staged offer is trusted only if its key still matches the saved key and its hash
            // is 64 lowercase hex characters.
            if (!key(staged).equals(stagedKey)
                    || !((String) field(staged, "sha256")).matches("[0-9a-f]{64}")) {
                return freshest;
            }
            // Example: staged code 12 against given 11 keeps the staged offer; given 12 or
            // null-versus-staged cases resolve to 12 from the given offer and to the staged one
            // respectively.
            return freshest == null || code(staged) > code(freshest) ? staged : freshest;
        } catch (Exception ignored) {
            return freshest;
        }
    }

    /**
     * A second live activity is finished and refused. A dead owner, or the same activity, is
     * replaced. A false return makes open, start, verify and resume stop at once.
     */
    private static boolean claim(Activity activity) {
        Activity current = owner.get();
        if (live(current) && current != activity) {
            activity.finish();
            return false;
        }
        owner = new WeakReference<>(activity);
        return true;
    }

    /**
     * Views are looked up by resource name at runtime, so a layout missing any of them is skipped
     * silently. A negative progress shows an indeterminate bar and empty percent text; 37 shows
     * "37%" with the bar at 37.
     */
    private static void status(Activity activity, String text, int progress) {
        if (!live(activity)) return;
        TextView status = activity.findViewById(activity.getResources()
                .getIdentifier("tvStatus", "id", activity.getPackageName()));
        if (status != null) status.setText(text);
        TextView percent = activity.findViewById(activity.getResources()
                .getIdentifier("tvPercent", "id", activity.getPackageName()));
        if (percent != null) percent.setText(progress < 0 ? "" : progress + "%");
        ProgressBar bar = activity.findViewById(activity.getResources()
                .getIdentifier("progressBar", "id", activity.getPackageName()));
        if (bar != null) {
            bar.setIndeterminate(progress < 0);
            if (progress >= 0) bar.setProgress(progress);
        }
    }

    /**
     * Clearing the field lets prompt show a new dialog afterwards.
     */
    private static void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Calls the activity's own declared continueFlow by reflection. If that method is absent or
     * throws, the activity is finished instead, so the screen never stays stuck.
     */
    private static void continueFlow(Activity activity) {
        try {
            invoke(activity, "continueFlow");
        } catch (Exception ignored) {
            activity.finish();
        }
    }

    /**
     * Only a positive id names a DownloadManager task, so the direct-download marker -100 and the
     * default 0 skip removal. directDownload passes false, dropping only the task record and
     * keeping the file.
     */
    private static void discardOwnDownload(Context context, boolean deleteFile) {
        long old = prefs(context).getLong("downloadId", 0);
        if (old > 0) {
            try {
                ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).remove(old);
            } catch (Exception ignored) { }
        }
        // The id is dropped even if removal failed, so a later poll cannot query a stale task.
        prefs(context).edit().remove("downloadId").commit();
        if (deleteFile) try {
            File file = file(context);
            if (file.isFile()) file.delete();
        } catch (Exception ignored) { }
    }

    /**
     * When a different key was saved, the old task and file belong to another release and are
     * deleted before the new key and offer are written. An empty saved key keeps any existing
     * file. The offer's own save runs last, by reflection.
     */
    private static void save(Context context, Object offer) throws Exception {
        String nextKey = key(offer);
        String currentKey = prefs(context).getString("key", "");
        if (!currentKey.isEmpty() && !currentKey.equals(nextKey)) {
            discardOwnDownload(context, true);
        }
        prefs(context).edit()
                .putString("key", nextKey)
                .putString("offer", serialize(offer).toString())
                .commit();
        invoke(offer, "save", context);
    }

    /**
     * The force flag lives in the intent extras so it carries over with the activity's intent.
     */
    private static boolean forced(Activity activity) {
        return activity.getIntent().getBooleanExtra("force", false);
    }

    /**
     * Stores the force policy in the activity's intent and mirrors it into the
     * activity's "forced" field.
     */
    private static void policy(Activity activity, Object offer) throws Exception {
        // Without an activity the force state cannot be recorded, so nothing happens.
        if (activity == null) return;
        // Combined with OR, so once an intent is marked forced it stays forced even if a later
        // offer is not required.
        boolean next = forced(activity)
                || (boolean) invoke(offer, "required", installed(activity));
        activity.getIntent().putExtra("force", next);
        // The activity must declare a boolean "forced" field. If it does not, the exception
        // reaches the caller: open then just prompts, and start's main-thread step resets to
        // "idle".
        Field field = activity.getClass().getDeclaredField("forced");
        field.setAccessible(true);
        field.setBoolean(activity, next);
    }

    /**
     * Entry point when the update screen opens. It reconciles stored state with the cached offer
     * and then either reports an in-flight step or shows the prompt.
     */
    public static void open(Activity activity) {
        if (!live(activity) || !claim(activity)) return;
        try {
            // The cached offer avoids a network call here; start fetches fresh data later.
            Object offer = cached(activity);
            // No newer version: any download is discarded, all update state is cleared, and the
            // app continues.
            if (!available(activity, offer)) {
                dismiss();
                discardOwnDownload(activity, true);
                prefs(activity).edit().clear().commit();
                continueFlow(activity);
                return;
            }
            policy(activity, offer);
            String offerKey = key(offer);
            String savedKey = prefs(activity).getString("key", "");
            // A different release was staged earlier, so its file is deleted and clearing resets
            // the phase to "idle" before the phase checks below.
            if (!savedKey.isEmpty() && !savedKey.equals(offerKey)) {
                discardOwnDownload(activity, true);
                prefs(activity).edit().clear().commit();
            }
            String current = phase(activity);
            // A download is in flight, so only the status is shown. Progress comes from poll,
            // started by resume or start.
            if (current.equals("download")) {
                status(activity, "Continuando la descarga…", 0);
                return;
            }
            // Waiting on the settings screen, so result or resume will move the flow on.
            if (current.equals("permission")) {
                status(activity, "Permite instalar esta actualización desde Android.", 100);
                return;
            }
            // The installer was left without a result, so the state drops back to "ready" and
            // falls through to the prompt, keeping the file for a retry.
            if (current.equals("installer")) {
                phase(activity, "ready");
                status(activity, "La descarga está lista. Puedes volver a abrir el instalador.", 100);
            }
            prompt(activity);
        } catch (Exception failed) {
            prompt(activity);
        }
    }

    private static void prompt(Activity activity) {
        // Shows nothing when another activity owns the flow, a worker is running, or a dialog is
        // already visible.
        if (!live(activity) || owner.get() != activity || busy || dialog != null && dialog.isShowing()) return;
        String name = "";
        boolean hasFile = false;
        // Failures here leave an empty name and no file, which only changes the message and button
        // text.
        try {
            Object offer = cached(activity);
            // If no newer version is available by now, the app continues instead of prompting.
            if (!available(activity, offer)) { continueFlow(activity); return; }
            name = (String) field(offer, "name");
            // A file that exists during "download" is still being written, so it does not count as
            // ready.
            hasFile = file(activity).isFile() && !phase(activity).equals("download");
        } catch (Exception ignored) { }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Actualización disponible")
                .setMessage("Hay una nueva versión de Dorvera TV+"
                        + (name.isEmpty() ? "." : " (" + name + ").") + "\n\n"
                        + (hasFile
                        ? "La descarga existente se verificará antes de instalarla."
                        : "Descarga e instala la actualización para continuar."))
                .setPositiveButton(hasFile ? "Instalar actualización" : "Descargar e instalar",
                        (d, i) -> start(activity))
                .setCancelable(false);
        // A forced update has no skip button, and with setCancelable(false) the only way forward
        // is to start the update.
        if (!forced(activity)) builder.setNegativeButton("Omitir por ahora", (d, i) -> continueFlow(activity));
        AlertDialog created = builder.create();
        // Clears the field only if it still holds this dialog, so a newer dialog shown meanwhile
        // is not forgotten.
        created.setOnDismissListener(d -> { if (dialog == created) dialog = null; });
        dialog = created;
        dialog.show();
    }

    /**
     * Starts or continues the update: it resolves the best offer on a worker thread, then verifies
     * an existing file or starts a download on the main thread.
     */
    public static void start(Activity activity) {
        if (!live(activity) || !claim(activity) || busy) return;
        dismiss();
        // A download already in flight is polled instead of restarted.
        if (phase(activity).equals("download")) { poll(activity); return; }
        // While the settings screen or installer is pending, a second start is ignored.
        if (phase(activity).equals("installer") || phase(activity).equals("permission")) return;
        busy = true;
        status(activity, "Comprobando la actualización…", -1);
        // The worker keeps only the application context, so it never holds the activity.
        Context context = activity.getApplicationContext();
        new Thread(() -> {
            Object offer = null;
            Exception failure = null;
            try {
                // A network offer may still be replaced by a valid staged offer with a higher
                // code.
                offer = preferActive(context, fetch());
            } catch (Exception networkFailure) {
                // Falls back to the cached offer, but only when it carries a well-formed hash.
                // Otherwise the original network failure is what gets reported.
                try {
                    offer = cached(context);
                    if (!((String) field(offer, "sha256")).matches("[0-9a-f]{64}")) throw networkFailure;
                } catch (Exception unusable) {
                    failure = unusable;
                }
            }
            // These copies are effectively final so the lambdas below can capture them.
            Exception candidateFailure = failure;
            Object candidate = offer;
            boolean verified = false;
            if (candidateFailure == null) {
                try {
                    if (available(context, candidate)) {
                        // No download starts for an offer without a usable hash, since the result
                        // could not be validated.
                        if (!((String) field(candidate, "sha256")).matches("[0-9a-f]{64}")) {
                            throw new IOException("Missing release integrity");
                        }
                        // A file already on disk is reused if it validates against this offer,
                        // which skips the download.
                        File existing = file(context);
                        if (existing.isFile()) {
                            try {
                                validate(context, existing, candidate);
                                verified = true;
                            } catch (Exception invalid) {
                                // A file that fails validation is downloaded again.
                            }
                        }
                    }
                } catch (Exception finalCheck) {
                    candidateFailure = finalCheck;
                }
            }
            // Final copies of the outcome for the main-thread post.
            Exception error = candidateFailure;
            boolean completedVerification = verified;
            Object completedOffer = candidate;
            MAIN.post(() -> {
                busy = false;
                Activity current = owner.get();
                if (error != null) {
                    // Resolution failed, so the phase returns to "idle" and the prompt lets the
                    // user retry.
                    phase(context, "idle");
                    if (live(current)) {
                        status(current, "No se pudo comprobar la actualización. Revisa tu conexión.", -1);
                        prompt(current);
                    }
                    return;
                }
                try {
                    // Rechecked on the main thread, since the installed version may have changed
                    // while the worker ran.
                    if (!available(context, completedOffer)) {
                        discardOwnDownload(context, true);
                        prefs(context).edit().clear().commit();
                        if (live(current)) continueFlow(current);
                        return;
                    }
                    // The saved key is rebound to this offer first so that save sees no key change
                    // and does not delete the file just verified.
                    if (completedVerification) {
                        String preservedKey = prefs(context).getString("key", "");
                        if (!preservedKey.equals(key(completedOffer))) {
                            // Bind the existing, verified file to the current offer
                            // so saving the offer does not discard it.
                            prefs(context).edit().putString("key", key(completedOffer)).commit();
                        }
                    }
                    // Stores key and offer JSON; verify and install read this stored offer later.
                    save(context, completedOffer);
                    workingKey = key(completedOffer);
                    if (live(current)) {
                        // Recomputes the force policy on the owner from the offer actually used.
                        policy(current, completedOffer);
                    }
                    // A verified file installs right away only while the owner is resumed.
                    // Otherwise the "verified" phase makes resume run verify, which leads to
                    // install.
                    if (completedVerification) {
                        phase(context, "verified");
                        if (live(current) && resumed) {
                            install(current);
                        }
                    } else enqueue(context, current, completedOffer);
                } catch (Exception failure2) {
                    phase(context, "idle");
                    if (live(current)) {
                        status(current, "No se pudo iniciar la actualización. Inténtalo nuevamente.", -1);
                        prompt(current);
                    }
                }
            });
        }, "Dorvera-update-resolve").start();
    }

    /**
     * Removes any earlier task and file, resets the stall counter, and enqueues a fresh
     * DownloadManager request. If the service is missing or rejects the request, the direct
     * download takes over.
     */
    private static void enqueue(Context context, Activity activity, Object offer) throws Exception {
        discardOwnDownload(context, true);
        stalledPolls = 0;
        try {
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(URL))
                    .setTitle("Actualización Dorvera TV+")
                    .setMimeType("application/vnd.android.package-archive")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, FILE);
            long id = manager.enqueue(request);
            // The task id and the "download" phase are written in one commit, so poll never sees
            // one without the other.
            prefs(context).edit().putLong("downloadId", id).putString("phase", "download").commit();
            // Polling starts only with a live activity. Otherwise resume or start picks it up
            // through the "download" phase.
            if (live(activity)) { status(activity, "Descargando la actualización…", 0); schedule(); }
        } catch (Exception unavailable) {
            directDownload(context);
        }
    }

    /**
     * Fallback download over HttpURLConnection on its own thread. It reports progress through MAIN
     * and ends in verify on success, or "idle" plus the prompt on failure.
     */
    private static void directDownload(Context context) {
        if (directRunning) return;
        directRunning = true;
        discardOwnDownload(context, false);
        // The -100 marker tells poll this is a direct transfer. The "download" phase keeps start,
        // prompt and appResumed away from the file while it is written.
        prefs(context).edit().putLong("downloadId", -100L).putString("phase", "download").commit();
        Activity current = owner.get();
        if (live(current)) status(current, "Descargando la actualización…", 0);
        new Thread(() -> {
            boolean ok = false; int lastProgress = -1; long downloaded = 0;
            InputStream input = null; FileOutputStream output = null; HttpURLConnection connection = null;
            try {
                File target = file(context);
                File partial = new File(target.getParentFile(), FILE + ".part");
                // A leftover partial file is removed; transfers always restart from zero.
                if (partial.exists()) partial.delete();
                // A timestamp parameter makes each request URL unique, joined with "&" if the URL
                // already has a query and "?" otherwise.
                String separator = URL.contains("?") ? "&" : "?";
                connection = (HttpURLConnection) new URL(URL + separator + "t=" + System.currentTimeMillis()).openConnection();
                connection.setConnectTimeout(12000);
                connection.setReadTimeout(20000);
                connection.setUseCaches(false);
                // Asking for an uncompressed body keeps Content-Length equal to the bytes actually
                // read, so the percentage is meaningful.
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setRequestProperty("Cache-Control", "no-cache");
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + status);
                // getContentLengthLong gives -1 when unknown, so the raw header is parsed as a
                // second attempt; parse errors leave the length unknown.
                long total = connection.getContentLengthLong();
                if (total <= 0) {
                    String header = connection.getHeaderField("Content-Length");
                    if (header != null) try { total = Long.parseLong(header.trim()); } catch (Exception ignored) { }
                }
                input = new BufferedInputStream(connection.getInputStream(), 32768);
                output = new FileOutputStream(partial);
                byte[] data = new byte[32768]; int read;
                while ((read = input.read(data)) != -1) {
                    output.write(data, 0, read); downloaded += read;
                    // With a known length, 30 MiB of 60 MiB gives 50, capped at 99 until the file
                    // is renamed. With an unknown length it counts one point per 480 KiB, so
                    // 4,915,200 bytes gives 10, capped at 95.
                    int pct = total > 0 ? (int) Math.min(99, downloaded * 100L / total)
                            : (int) Math.min(95, downloaded / (480L * 1024L));
                    // A post is made only when the percentage changes, which limits main-thread
                    // traffic to about one message per point.
                    if (pct != lastProgress) {
                        lastProgress = pct; int finalPct = pct;
                        MAIN.post(() -> { Activity a = owner.get(); if (live(a)) status(a, "Descargando la actualización…", finalPct); });
                    }
                }
                // Flushing and syncing to disk before the rename means the file that verify reads
                // is complete.
                output.flush(); output.getFD().sync(); output.close(); output = null;
                if (target.exists()) target.delete();
                // The old file is deleted first so the rename can take its place; a failed rename
                // counts as a failed download.
                if (!partial.renameTo(target)) throw new IOException("Rename failed");
                ok = true;
            } catch (Exception failure) { ok = false; }
            finally {
                try { if (input != null) input.close(); } catch (Exception ignored) { }
                try { if (output != null) output.close(); } catch (Exception ignored) { }
                try { if (connection != null) connection.disconnect(); } catch (Exception ignored) { }
                boolean succeeded = ok;
                // Phase changes happen on the main thread. Success moves to "ready" and verifies;
                // failure resets to "idle" and shows the prompt.
                MAIN.post(() -> {
                    directRunning = false; Activity a = owner.get();
                    if (succeeded) { phase(context, "ready"); if (live(a)) verify(a); }
                    else {
                        phase(context, "idle");
                        if (live(a)) {
                            status(a, "La descarga se interrumpió. Puedes intentarlo nuevamente.", 0);
                            prompt(a);
                        }
                    }
                });
            }
        }, "Dorvera-update-direct").start();
    }

    /**
     * Delegates to AppUpdateManager354.validateDownloaded by reflection. Callers treat any
     * exception as a file that does not match the offer.
     */
    private static void validate(Context context, File file, Object offer) throws Exception {
        invoke(Class.forName("com.dorvera.tv.utils.AppUpdateManager354"), "validateDownloaded", context, file, offer);
    }

    /**
     * Removing the pending tick first keeps at most one POLL queued. Nothing is queued while
     * paused, and resume restarts the loop.
     */
    private static void schedule() {
        MAIN.removeCallbacks(POLL);
        if (resumed) MAIN.postDelayed(POLL, 750);
    }

    /**
     * Reads DownloadManager state for the saved task and reports progress, or moves the flow on
     * when the task succeeds, fails or stalls.
     */
    private static void poll(Activity activity) {
        if (!live(activity) || owner.get() != activity || !phase(activity).equals("download")) return;
        // A running direct transfer reports its own progress and result.
        if (directRunning) return;
        try {
            long id = prefs(activity).getLong("downloadId", 0);
            // The direct-download marker with no thread running means that transfer is not active,
            // so it starts over.
            if (id == -100L) { directDownload(activity.getApplicationContext()); return; }
            // A missing or zero id means there is no task to follow, which lands in the catch and
            // resets to "idle".
            if (id <= 0) throw new IOException("Missing task");
            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            int status; long total; long downloaded;
            try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
                if (cursor == null || !cursor.moveToFirst()) throw new IOException("Missing task");
                status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                // Success moves to "ready" and hands off to verify, which installs only after the
                // file validates.
                if (status == DownloadManager.STATUS_SUCCESSFUL) { stalledPolls = 0; phase(activity, "ready"); verify(activity); return; }
                // A failed DownloadManager task is retried once through the direct path.
                if (status == DownloadManager.STATUS_FAILED) {
                    stalledPolls = 0;
                    directDownload(activity.getApplicationContext()); return;
                }
                total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            }
            // Pending or paused tasks that report zero bytes count as stalled. After 6 such polls
            // in a row the direct path takes over, and any progress resets the count.
            if (downloaded <= 0) {
                stalledPolls++;
                if (stalledPolls >= 6) {
                    stalledPolls = 0;
                    directDownload(activity.getApplicationContext());
                    return;
                }
            } else stalledPolls = 0;
            // Same scale as the direct path, except a known total may reach 100 here; an unknown
            // total advances one point per 480 KiB up to 95.
            int percent = total > 0 ? (int) Math.min(100, downloaded * 100L / total)
                    : downloaded <= 0 ? 0 : (int) Math.min(95, downloaded / (480L * 1024L));
            // A paused task gets a waiting-for-connection message instead of the downloading one.
            status(activity, status == DownloadManager.STATUS_PAUSED
                    ? "Descarga en espera de conexión…"
                    : "Descargando la actualización…", percent);
            schedule();
        } catch (Exception failed) {
            phase(activity, "idle");
            status(activity, "La descarga se interrumpió. Puedes intentarlo nuevamente.", 0);
            prompt(activity);
        }
    }

    /**
     * Validates the staged file against the stored offer on a worker thread. It installs on
     * success while resumed, and falls back to "idle" with the prompt on mismatch.
     */
    public static void verify(Activity activity) {
        if (!live(activity) || !claim(activity) || busy) return;
        dismiss(); busy = true; status(activity, "Verificando la actualización…", 100);
        Context context = activity.getApplicationContext();
        // The key is captured now and compared after the worker finishes; if a different offer was
        // saved in the meantime, the result is dropped.
        String expectedKey = workingKey = prefs(context).getString("key", "");
        new Thread(() -> {
            boolean ok = false; boolean terminal = false;
            try {
                Object offer = stored(context);
                // The stored offer is no longer newer than the installed app, so the file is not
                // needed at all.
                if (!available(context, offer)) terminal = true;
                else { validate(context, file(context), offer); ok = true; }
            } catch (Exception ignored) { }
            boolean done = ok; boolean noLongerNeeded = terminal;
            MAIN.post(() -> {
                busy = false;
                // The stored key changed while validating, so this result belongs to another offer
                // and is ignored.
                if (!expectedKey.equals(prefs(context).getString("key", ""))) return;
                Activity current = owner.get();
                // The update is already installed or superseded, so staged state is wiped and the
                // app continues.
                if (noLongerNeeded) {
                    discardOwnDownload(context, true);
                    prefs(context).edit().clear().commit();
                    if (live(current)) continueFlow(current);
                    return;
                }
                // The phase is written even when the owner is paused, so the next resume acts on
                // it.
                phase(context, done ? "verified" : "idle");
                if (live(current) && resumed) {
                    if (done) install(current);
                    else {
                        status(current, "La descarga no coincide con la versión oficial. Vuelve a intentarlo.", 0);
                        prompt(current);
                    }
                }
            });
        }, "Dorvera-update-integrity").start();
    }

    /**
     * Hands the verified file to the system installer, or first sends the user to grant
     * unknown-sources permission on API 26 and later.
     */
    public static void install(Activity activity) {
        if (!live(activity) || owner.get() != activity || !resumed || busy) return;
        // Only a "verified" phase may install; anything else verifies first, and verify calls back
        // here on success.
        if (!phase(activity).equals("verified")) { verify(activity); return; }
        try {
            Object offer = stored(activity);
            // Nothing newer to install, so the app continues.
            if (!available(activity, offer)) {
                continueFlow(activity);
                return;
            }
            // On API 26 and later the app needs the install-unknown-apps permission. The departed
            // flag is reset so only a later pause marks the user as having left for settings.
            if (Build.VERSION.SDK_INT >= 26
                    && !activity.getPackageManager().canRequestPackageInstalls()) {
                prefs(activity).edit().putBoolean("permissionDeparted", false).commit();
                phase(activity, "permission");
                status(activity, "Permite instalar esta actualización desde Android.", 100);
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
                activity.startActivityForResult(intent, PERMISSION);
                return;
            }
            // FileProvider is resolved by reflection. The authority packageName + ".fileprovider"
            // must match a provider declared for this app, or the call throws and the catch below
            // keeps the file.
            Method uriForFile = Class.forName("androidx.core.content.FileProvider")
                    .getMethod("getUriForFile", Context.class, String.class, File.class);
            Uri uri = (Uri) uriForFile.invoke(null, activity,
                    activity.getPackageName() + ".fileprovider", file(activity));
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra(Intent.EXTRA_RETURN_RESULT, true);
            // Also attach the URI as clip data so the read grant reaches the installer.
            intent.setClipData(ClipData.newRawUri("APK", uri));
            // Reset before launching; paused sets it when the installer covers the activity, which
            // lets resume tell a real return from the launch itself.
            prefs(activity).edit().putBoolean("installerDeparted", false).commit();
            phase(activity, "installer");
            status(activity, "Descarga verificada. Confirma la instalación en Android.", 100);
            activity.startActivityForResult(intent, INSTALL);
        } catch (Exception failure) {
            phase(activity, "ready");
            status(activity, "No se pudo abrir el instalador. La descarga se conserva.", 100);
            prompt(activity);
        }
    }

    /**
     * Called from the activity's resume. It marks the flow resumed and dispatches on the stored
     * phase: polls a download, re-verifies a verified file, recovers from the settings screen or
     * installer, or prompts.
     */
    public static void resume(Activity activity) {
        if (!live(activity) || !claim(activity)) return;
        resumed = true;
        if (activity.isFinishing()) return;
        try {
            // Read failures are ignored so phase recovery still runs; only a definite no-update
            // answer clears everything.
            if (!available(activity, cached(activity))) {
                dismiss();
                discardOwnDownload(activity, true);
                prefs(activity).edit().clear().commit();
                continueFlow(activity);
                return;
            }
        } catch (Exception ignored) { }
        // "verified" is checked again through verify, so a file changed while paused cannot be
        // installed unchecked.
        String current = phase(activity);
        if (current.equals("download")) poll(activity);
        else if (current.equals("verified")) verify(activity);
        else if (current.equals("permission")) {
            if (Build.VERSION.SDK_INT >= 26
                    && !activity.getPackageManager().canRequestPackageInstalls()) {
                // Still not granted: only once the user has actually left for settings and come
                // back does the flow return to "ready" with the prompt; otherwise the settings
                // screen is still opening.
                if (prefs(activity).getBoolean("permissionDeparted", false)) {
                    phase(activity, "ready");
                    status(activity, "La descarga está lista. Autoriza la instalación para continuar.", 100);
                    prompt(activity);
                }
            } else {
                // The permission is granted now, even without an activity result;
                // verify the download again before installing.
                phase(activity, "ready");
                verify(activity);
            }
        } else if (current.equals("installer")) {
            // Back from the installer without a result: the file is kept in "ready" and the prompt
            // offers reinstalling.
            if (prefs(activity).getBoolean("installerDeparted", false)) {
                phase(activity, "ready");
                status(activity, "La descarga se conserva. Puedes volver a abrir el instalador.", 100);
                prompt(activity);
            }
        }
        else if (!busy) prompt(activity);
    }

    /**
     * Stops polling for the owner. Other activities' pauses are ignored so they cannot halt the
     * owner's flow.
     */
    public static void paused(Activity activity) {
        if (owner.get() != activity) return;
        resumed = false; MAIN.removeCallbacks(POLL);
        // Record that the user left for the permission or installer screen, so the
        // flow can recover on resume even without an activity result.
        String current = phase(activity);
        // Leaving during these phases means the settings screen or installer took the foreground.
        // Setting "permissionDeparted" or "installerDeparted" lets resume tell that apart from the
        // launch itself.
        if (current.equals("permission") || current.equals("installer")) {
            prefs(activity).edit().putBoolean(current + "Departed", true).commit();
        }
    }
    /**
     * Only the owner's destruction stops polling, closes the dialog and releases ownership, so a
     * later activity can claim the flow.
     */
    public static void destroyed(Activity activity) { if (owner.get() == activity) { paused(activity); dismiss(); owner.clear(); } }

    /**
     * Forwarded from onActivityResult. The result code and data are ignored; the permission check
     * and the installed version decide what happens.
     */
    public static void result(Activity activity, int request, int ignoredResult, Intent ignoredData) {
        if (owner.get() != activity || !live(activity)) return;
        // Not yet granted keeps "ready" and prompts. Granted while resumed verifies right away;
        // granted while paused leaves "verified", which resume turns into verify.
        if (request == PERMISSION) {
            phase(activity, "ready");
            if (Build.VERSION.SDK_INT >= 26
                    && !activity.getPackageManager().canRequestPackageInstalls()) {
                status(activity, "La descarga está lista. Autoriza la instalación para continuar.", 100);
                prompt(activity);
            } else if (resumed) verify(activity);
            else phase(activity, "verified");
        } else if (request == INSTALL) {
            // An installed version that now meets the stored offer clears everything; otherwise
            // the file is kept in "ready" so the user can reopen the installer.
            phase(activity, "ready");
            try {
                if (!available(activity, stored(activity))) {
                    discardOwnDownload(activity, true);
                    prefs(activity).edit().clear().commit();
                    continueFlow(activity);
                    return;
                }
            } catch (Exception ignored) { }
            status(activity, "La instalación no terminó. La descarga se conserva para volver a intentarlo.", 100);
            prompt(activity);
        }
    }

    /**
     * Keeps automatic cleanup limited to installs that actually completed.  A
     * declined/failed installation preserves the verified download so the user
     * can retry without downloading the APK again.
     */
    public static void appResumed(Activity activity) {
        // Skips cleanup while another cleanup, a worker or a download is running, since those may
        // still need the file.
        if (cleanupRunning || busy || phase(activity).equals("download")) return;
        int installed;
        try {
            installed = installed(activity);
            // Runs at most once per installed version code; read failures skip cleanup entirely.
            if (cleanupVersion == installed) return;
        } catch (Exception ignored) { return; }
        cleanupRunning = true;
        Context context = activity.getApplicationContext();
        // Key and task id are snapshotted so the main-thread step can detect any update activity
        // that started while the archive was read.
        String key = prefs(context).getString("key", "");
        long downloadId = prefs(context).getLong("downloadId", 0L);
        new Thread(() -> {
            boolean matches = false;
            long size = -1, modified = -1;
            File staged = null;
            try {
                staged = file(context);
                size = staged.length(); modified = staged.lastModified();
                if (staged.isFile()) {
                    // The staged file matters only if it parses as this app's package with a
                    // version no newer than the installed one, meaning it is already installed or
                    // outdated.
                    PackageInfo archive = context.getPackageManager()
                            .getPackageArchiveInfo(staged.getAbsolutePath(), 0);
                    matches = archive != null
                            && context.getPackageName().equals(archive.packageName)
                            && archive.versionCode <= installed;
                }
            } catch (Exception ignored) { }
            boolean archiveMatches = matches; File archive = staged; long archiveSize = size; long archiveModified = modified;
            MAIN.post(() -> {
                try {
                    // Deletion happens only if nothing changed in the meantime: same key, task id,
                    // phase, installed version, and the same file size and modification time as
                    // when it was read.
                    if (archiveMatches && !busy && !phase(context).equals("download")
                            && key.equals(prefs(context).getString("key", "")) && downloadId == prefs(context).getLong("downloadId", 0L)
                            && archive != null && archive.isFile() && archive.length() == archiveSize
                            && archive.lastModified() == archiveModified && installed(context) == installed) {
                        discardOwnDownload(context, true);
                        prefs(context).edit().clear().commit();
                    }
                } catch (Exception ignored) { }
                finally { cleanupVersion = installed; cleanupRunning = false; }
            });
        }, "Dorvera-update-cleanup").start();
    }
}
