/*
 * Switches the app's active IPTV account between two saved playlist slots by reading and writing
 * session, slot and helper classes through reflection. switchToSlot copies a saved slot into the
 * SessionManager static cache via apply, while authenticated saves a fresh login into a slot; both
 * swap per-account parental settings, reset the chosen profile and clear daily-sync state. enter
 * then runs persist on a background thread and, on success, restarts at the splash screen in a new
 * task. SWITCHING blocks overlapping enter runs, and PERSIST_PENDING lets re-selecting the active
 * slot retry a failed save.
 */
package com.dorvera.tv.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;

/** Activates and switches between saved playlist slots. */
public final class Playlist357 {
    private Playlist357() {}

    /**
     * MAIN brings results back to the UI thread; IO_EXECUTOR has a single thread, so persist runs
     * queue instead of overlapping.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService IO_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * SWITCHING stays true from enter's compareAndSet until its main-thread callback, and
     * switchToSlot returns early while it is set; PERSIST_PENDING is true when the last persist
     * failed.
     */
    private static final AtomicBoolean SWITCHING = new AtomicBoolean();
    private static final AtomicBoolean PERSIST_PENDING = new AtomicBoolean();

    private static Class<?> classNamed(String simpleName) throws Exception { return Class.forName("com.dorvera.tv." + simpleName); }
    /**
     * Walks the class and its superclasses for a declared field; a Class target reads a static
     * field (null receiver), any other object reads an instance field, and NoSuchFieldException is
     * thrown if no class in the chain declares it.
     */
    private static Object get(Object target, String name) throws Exception {
        Class<?> type = target instanceof Class<?> ? (Class<?>) target : target.getClass();
        while (type != null) {
            try { Field field = type.getDeclaredField(name); field.setAccessible(true); return field.get(target instanceof Class<?> ? null : target); }
            catch (NoSuchFieldException ignored) { type = type.getSuperclass(); }
        }
        throw new NoSuchFieldException(name);
    }
    /**
     * Same superclass walk as get, but writes the value; a Class target sets a static field.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Class<?> type = target instanceof Class<?> ? (Class<?>) target : target.getClass();
        while (type != null) {
            try { Field field = type.getDeclaredField(name); field.setAccessible(true); field.set(target instanceof Class<?> ? null : target, value); return; }
            catch (NoSuchFieldException ignored) { type = type.getSuperclass(); }
        }
        throw new NoSuchFieldException(name);
    }
    /**
     * Invokes the first declared method, searching up the hierarchy, whose name and argument count
     * match; an IllegalArgumentException from invoke (argument types not fitting) moves on to the
     * next candidate, while exceptions thrown inside the method propagate as
     * InvocationTargetException.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof Class<?> ? (Class<?>) target : target.getClass();
        for (; type != null; type = type.getSuperclass()) for (Method method : type.getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getParameterTypes().length != args.length) continue;
            try { method.setAccessible(true); return method.invoke(target instanceof Class<?> ? null : target, args); }
            catch (IllegalArgumentException ignored) { }
        }
        throw new NoSuchMethodException(name);
    }
    /**
     * Maps null to an empty string, so cache entries and the equality checks below never see null.
     */
    private static String value(Object instance) { return instance == null ? "" : String.valueOf(instance); }
    private static Object session(Context context) throws Exception { return classNamed("utils.SessionManager").getConstructor(Context.class).newInstance(context); }
    private static Object multi() throws Exception { return classNamed("utils.MultiPlaylistHelper"); }
    private static String identity(Object slot) throws Exception { return IptvRequest354.base(value(get(slot, "serverUrl"))) + "\n" + value(get(slot, "username")); }
    private static String account(Context context) throws Exception { return ImagePipeline352.accountKey(context); }
    /**
     * Drops to profile 0 with empty name and avatar, marks no profile chosen and turns kids mode
     * off, so the next account starts without a selected profile.
     */
    private static void resetProfile(Context context, Object session) throws Exception {
        call(session, "setActiveProfileImmediate", 0, "", "");
        call(classNamed("utils.ProfileRuntimeState"), "clear", context);
        call(classNamed("utils.ParentalGuard"), "setKids", context, false);
    }
    /**
     * Returns quietly when any argument is null or the slot reports not configured; any reflective
     * failure inside is rethrown as IllegalStateException.
     */
    public static void apply(Context context, Object session, Object slot) {
        if (context == null || session == null || slot == null) return;
        try {
            if (!Boolean.TRUE.equals(call(slot, "isConfigured"))) return;
            Class<?> sessionClass = classNamed("utils.SessionManager");
            // The cache swap, active profile, display name and API token change together under
            // SessionManager's lock, the same lock authMetadata takes.
            synchronized (get(sessionClass, "lock")) {
                Object old = get(sessionClass, "cache");
                // Builds a copy instead of mutating the live map, so keys not overwritten below
                // survive and readers see the new map only after the single field write.
                java.util.Map<Object, Object> map = old == null ? new java.util.HashMap<>() : new java.util.HashMap<>((java.util.Map<?, ?>) old);
                // keys and fields are parallel arrays: index 0 stores slot field serverUrl under
                // cache key "server", and the other seven names are identical on both sides.
                String[] keys = "server username password token userId profileId profileName profileAvatar".split(" ");
                String[] fields = "serverUrl username password token userId profileId profileName profileAvatar".split(" ");
                for (int i = 0; i < keys.length; i++) map.put(keys[i], value(get(slot, fields[i])));
                map.put("expiresAt", value(get(slot, "expiresAt")));
                map.put("status", value(get(slot, "status")));
                set(sessionClass, "cache", map);
                set(sessionClass, "cacheLoaded", true);
                // profileId must be a Number for the cast; switchToSlot zeroes it beforehand, so a
                // switch lands on profile 0.
                call(session, "setActiveProfileImmediate", ((Number) get(slot, "profileId")).intValue(), value(get(slot, "profileName")), value(get(slot, "profileAvatar")));
                call(session, "setServerDisplayName", value(get(slot, "dnsName")));
                call(get(classNamed("data.api.RetrofitClient"), "INSTANCE"), "setToken", value(get(slot, "token")));
            }
            // commit writes synchronously, so the active user and token are on disk before apply
            // returns.
            context.getSharedPreferences("startup_config", Context.MODE_PRIVATE).edit()
                .putString("active_playlist_user", value(get(slot, "username")))
                .putString("active_playlist_token", value(get(slot, "token")))
                .commit();
        } catch (Exception exception) { throw new IllegalStateException("No se pudo activar la lista guardada"); }
    }
    @SuppressWarnings("unchecked")
    public static void persist(Context context) throws Exception {
        // persist blocks for up to 30 seconds waiting on DataStore, so it refuses to run on the
        // main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) throw new IllegalStateException("Worker required");
        // The snapshot's first five positions are written as server URL, username, password, token
        // and user id, and it is compared again at the end.
        Object session = session(context); String[] before = IptvRequest354.snapshot(session);
        java.util.Map<String, String> values = new java.util.LinkedHashMap<>();
        // indexOf turns each key name into its snapshot position, e.g. KEY_TOKEN is index 3 and
        // takes before[3]; the LinkedHashMap keeps this write order.
        for (String name : "KEY_SERVER_URL KEY_USERNAME KEY_PASSWORD KEY_TOKEN KEY_USER_ID".split(" ")) values.put(name, before[java.util.Arrays.asList("KEY_SERVER_URL", "KEY_USERNAME", "KEY_PASSWORD", "KEY_TOKEN", "KEY_USER_ID").indexOf(name)]);
        // Expiry and status come from the static cache and are written only when present there,
        // leaving stored values untouched otherwise.
        java.util.Map<String, Object> cache = (java.util.Map<String, Object>) get(classNamed("utils.SessionManager"), "cache");
        if (cache.containsKey("expiresAt")) values.put("KEY_EXPIRES_AT", value(cache.get("expiresAt")));
        if (cache.containsKey("status")) values.put("KEY_STATUS", value(cache.get("status")));
        values.put("KEY_PROFILE_ID", value(call(session, "getActiveProfileId")));
        values.put("KEY_PROFILE_NAME", value(call(session, "getActiveProfileName")));
        values.put("KEY_PROFILE_AVATAR", value(call(session, "getActiveProfileAvatar")));
        // Calls DataStore's suspend edit from Java by passing the transform as a Function2 and a
        // hand-built Continuation with an empty context that stores the outcome and releases the
        // latch.
        Object store = call(classNamed("utils.SessionManagerKt"), "getDataStore", context.getApplicationContext());
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1); final Object[] result = {null};
        Object marker = call(Class.forName("androidx.datastore.preferences.core.PreferencesKt"), "edit",
                store, (Function2<Object, Continuation<? super Unit>, Object>) (preferences, continuation) -> {
                try {
                    Method set = Class.forName("androidx.datastore.preferences.core.MutablePreferences").getMethod("set",
                        Class.forName("androidx.datastore.preferences.core.Preferences$Key"), Object.class);
                    // Each map key names a static field on SessionManager holding the preferences
                    // key, e.g. "KEY_USERNAME" reads SessionManager.KEY_USERNAME; every value is
                    // written as a String.
                    for (java.util.Map.Entry<String, String> entry : values.entrySet()) set.invoke(preferences, get(classNamed("utils.SessionManager"), entry.getKey()), entry.getValue());
                    return Unit.INSTANCE;
                } catch (Exception exception) { throw new IllegalStateException("No se pudo guardar la lista"); }
            }, new Continuation<Object>() {
                public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }
                public void resumeWith(Object outcome) { result[0] = outcome; done.countDown(); }
            });
        // If edit finished without suspending, its return value is the result and there is nothing
        // to wait for; otherwise wait up to 30 seconds and rethrow any failure carried in the
        // Result.
        if (marker == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            if (!done.await(30, TimeUnit.SECONDS)) throw new IllegalStateException("No se pudo guardar la lista a tiempo");
            ResultKt.throwOnFailure(result[0]);
        }
        // A changed snapshot means another login altered the session during the write, so the save
        // is treated as failed and enter will not restart on mixed state.
        if (!java.util.Arrays.equals(before, IptvRequest354.snapshot(session))) throw new IllegalStateException("La cuenta cambió durante la activación");
    }
    /**
     * Keeps parental_control preferences per account: when the account key changes, the current
     * settings are saved as JSON under "parent:<old key>" and replaced by those saved for the new
     * key.
     */
    private static void profiles(Context context) throws Exception {
        android.content.SharedPreferences shared = context.getSharedPreferences("playlist357", Context.MODE_PRIVATE);
        android.content.SharedPreferences parental = context.getSharedPreferences("parental_control", Context.MODE_PRIVATE);
        String next = account(context), active = shared.getString("active", "");
        // Same account: nothing to swap; no account recorded yet: record this one and leave the
        // parental settings as they are.
        if (next.equals(active)) return;
        if (active.isEmpty()) { shared.edit().putString("active", next).commit(); return; }
        android.content.SharedPreferences.Editor editor = shared.edit();
        if (!active.isEmpty()) {
            org.json.JSONObject old = new org.json.JSONObject();
            // Only String, Boolean and Number values fit the JSON copy; string sets are not
            // stored.
            for (java.util.Map.Entry<String, ?> item : parental.getAll().entrySet())
                if (item.getValue() instanceof String || item.getValue() instanceof Boolean || item.getValue() instanceof Number) old.put(item.getKey(), item.getValue());
            editor.putString("parent:" + active, old.toString());
        }
        org.json.JSONObject saved = new org.json.JSONObject(shared.getString("parent:" + next, "{}"));
        android.content.SharedPreferences.Editor restore = parental.edit().clear();
        for (java.util.Iterator<String> keys = saved.keys(); keys.hasNext(); ) {
            String key = keys.next(); Object item = saved.get(key);
            // org.json parses whole numbers as Integer or Long and fractions as Double, so 3 is
            // restored with putInt and 2.5 with putFloat.
            if (item instanceof Boolean) restore.putBoolean(key, (Boolean) item); else if (item instanceof Integer) restore.putInt(key, (Integer) item);
            else if (item instanceof Long) restore.putLong(key, (Long) item); else if (item instanceof Number) restore.putFloat(key, ((Number) item).floatValue());
            else restore.putString(key, String.valueOf(item));
        }
        // The restore editor cleared everything first, so an account with no saved settings starts
        // with parental control enabled.
        if (!saved.has("parental_enabled")) restore.putBoolean("parental_enabled", true);
        // Parental settings are committed before the active account key advances.
        restore.commit(); editor.putString("active", next).commit();
    }
    /**
     * Removes this session generation from DailySyncPolicy's SUCCEEDED, NEXT and FAILURES maps
     * under the class lock, so no earlier success, schedule or failure record remains for it.
     */
    private static void invalidateRefresh(Context context) throws Exception {
        Class<?> policy = classNamed("utils.DailySyncPolicy"); String generation = IptvRequest354.generation(session(context));
        synchronized (policy) {
            for (String map : "SUCCEEDED NEXT FAILURES".split(" ")) ((java.util.Map<?, ?>) get(policy, map)).remove(generation);
        }
    }
    /**
     * Saves the current account's parental settings before a slot is added; any failure is
     * ignored.
     */
    public static void beforeAdd(Context context) { try { profiles(context); } catch (Exception ignored) {} }
    /**
     * Copies expiry and status from a login response into the cache only when its username and id
     * equal the cached ones, using the same copy-and-swap under the lock; null user, mismatch or
     * any exception leave the cache unchanged.
     */
    public static void authMetadata(Object response) {
        try {
            Object user = call(response, "getUser");
            Class<?> sessionClass = classNamed("utils.SessionManager");
            if (user == null) return;
            synchronized (get(sessionClass, "lock")) {
                @SuppressWarnings("unchecked") java.util.Map<Object, Object> old = (java.util.Map<Object, Object>) get(sessionClass, "cache");
                if (old == null || !value(call(user, "getUsername")).equals(old.get("username")) || !value(call(user, "getId")).equals(old.get("userId"))) return;
                java.util.Map<Object, Object> map = new java.util.HashMap<>(old);
                map.put("expiresAt", value(call(user, "getExpiresAt"))); map.put("status", value(call(user, "getStatus"))); set(sessionClass, "cache", map);
            }
        } catch (Exception ignored) {}
    }
    /**
     * Reverse direction: copies expiry and status from the cache into the slot when username and
     * userId match, without taking the lock.
     */
    public static void slotMetadata(Object slot) {
        try {
            @SuppressWarnings("unchecked") java.util.Map<Object, Object> map = (java.util.Map<Object, Object>) get(classNamed("utils.SessionManager"), "cache");
            if (map == null || !value(get(slot, "username")).equals(value(map.get("username"))) || !value(get(slot, "userId")).equals(value(map.get("userId")))) return;
            if (map.containsKey("expiresAt")) set(slot, "expiresAt", value(map.get("expiresAt")));
            if (map.containsKey("status")) set(slot, "status", value(map.get("status")));
        } catch (Exception ignored) {}
    }
    /**
     * After a login, swaps parental settings, resets the profile, makes the slot active and saves
     * the session into it, then clears fallbackAttempted and sync state; it does not restart,
     * which secondAuthenticated does through enter.
     */
    public static void authenticated(Activity activity, int slot) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        try {
            Object session = session(activity); profiles(activity); resetProfile(activity, session);
            call(multi(), "setActiveSlot", activity, slot); call(multi(), "saveSlotFromSession", activity, slot);
            set(multi(), "fallbackAttempted", false); invalidateRefresh(activity);
        } catch (Exception exception) { throw new IllegalStateException("No se pudo preparar la cuenta autenticada"); }
    }
    public static void secondAuthenticated(Activity activity) { authenticated(activity, 2); enter(activity); }
    public static void switchToSlot(Activity activity, int target) {
        // Only slots 1 and 2 are accepted, and requests are ignored while an enter run is in
        // progress.
        if (activity == null || activity.isFinishing() || activity.isDestroyed() || (target != 1 && target != 2) || SWITCHING.get()) return;
        try {
            // Selecting the already active slot does nothing unless the last persist failed, in
            // which case enter retries it.
            Object session = session(activity); if (((Number) call(multi(), "getActiveSlot", activity)).intValue() == target) { if (PERSIST_PENDING.get()) enter(activity); return; }
            // Saving the outgoing account's parental settings and session comes before the target
            // slot is loaded, so neither is lost.
            profiles(activity); call(multi(), "ensureCurrentSaved", activity, session); Object slot = call(multi(), "getSlot", activity, target);
            // An unconfigured slot only shows a toast; the active slot and session stay as they
            // were.
            if (!Boolean.TRUE.equals(call(slot, "isConfigured"))) { Toast.makeText(activity, "La lista seleccionada no está configurada.", Toast.LENGTH_SHORT).show(); return; }
            set(slot, "profileId", 0); set(slot, "profileName", ""); set(slot, "profileAvatar", "");
            // The slot's profile fields were just cleared, so apply activates profile 0 for the
            // new account.
            call(multi(), "setActiveSlot", activity, target); apply(activity, session, slot);
            // profiles runs again now that the session holds the new account, so its key differs
            // and that account's parental settings are swapped in before the slot is re-saved and
            // enter restarts.
            profiles(activity); resetProfile(activity, session); call(multi(), "saveSlotFromSession", activity, target); invalidateRefresh(activity); enter(activity);
        } catch (Exception exception) { Toast.makeText(activity, "No se pudo cambiar de lista. Inténtalo de nuevo.", Toast.LENGTH_LONG).show(); }
    }
    /**
     * Only one enter runs at a time; the non-cancelable dialog stays up while persist runs on
     * IO_EXECUTOR with the application context.
     */
    private static void enter(Activity activity) {
        if (!SWITCHING.compareAndSet(false, true)) return;
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage("Preparando perfiles y catálogo de esta cuenta…"); dialog.setCancelable(false); dialog.show();
        IO_EXECUTOR.execute(() -> {
            boolean ok = false; try { persist(activity.getApplicationContext()); ok = true; } catch (Exception ignored) {}
            final boolean success = ok;
            MAIN.post(() -> {
                // The flags are reset before the activity checks, so a finishing or destroyed
                // activity cannot leave SWITCHING stuck at true.
                PERSIST_PENDING.set(!success); SWITCHING.set(false); if (!activity.isDestroyed()) dialog.dismiss();
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (!success) { Toast.makeText(activity, "No se pudo guardar el cambio de lista. Vuelve a intentarlo.", Toast.LENGTH_LONG).show(); return; }
                // New-task plus clear-task starts the splash screen with an empty back stack.
                activity.startActivity(new Intent().setClassName(activity, "com.dorvera.tv.ui.auth.SplashActivity").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                activity.finish();
            });
        });
    }
}
