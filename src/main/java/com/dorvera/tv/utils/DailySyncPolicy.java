/*
 * Decides when the main screen should hand over to a once-a-day playlist sync screen, and keeps
 * per-account bookkeeping for that sync. Accounts are keyed by an identity string taken from
 * PlaylistCatalogStore or, failing that, from the session's server and username. Other app classes
 * are reached only by reflection, and any failure becomes a default return value. onMainResumed
 * checks shouldSync, a running sync and a retry cooldown before launching SyncActivity, and the
 * sync activity's lifecycle is tracked through onSyncCreated, markSuccess, onSyncLeaving and
 * onSyncDestroyed. Every public method is synchronized on the class, so the static maps are only
 * touched under that lock.
 */
package com.dorvera.tv.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

public final class DailySyncPolicy {
    private static final String PREFS = "daily_iptv_refresh";
    /**
     * Five minutes, 300,000 ms, between launches of the sync screen for one identity.
     */
    private static final long RETRY_COOLDOWN_MS = 5L * 60L * 1000L;
    /**
     * Keyed by generation and holding the elapsed-realtime time of the last success; a success
     * also clears that generation from FAILURES and NEXT.
     */
    private static final Map<String, Long> SUCCEEDED = new HashMap<>();
    private static final Map<String, Long> NEXT = new HashMap<>();
    private static final Map<String, Integer> FAILURES = new HashMap<>();
    /**
     * Weak keys let finished activities be collected without an explicit removal.
     */
    private static final Map<Activity, String> IDENTITIES = new WeakHashMap<>();
    private static final Map<Activity, Boolean> COMPLETE = new WeakHashMap<>();
    /**
     * Holds at most one sync activity per identity; the weak reference does not keep that activity
     * alive.
     */
    private static final Map<String, WeakReference<Activity>> RUNNING =
            new HashMap<>();
    /**
     * Maps each identity to the day it is already known to be synced, so shouldSync can skip the
     * preferences read for the rest of that day.
     */
    private static final Map<String, String> MEMORY_DAY = new HashMap<>();

    private DailySyncPolicy() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Gives the local calendar day in the device time zone, with Locale.US so the digits are
     * ASCII; the new key after midnight makes shouldSync true again.
     */
    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(new Date());
    }

    private static Class<?> cls(String name) throws Exception {
        return Class.forName("com.dorvera.tv." + name);
    }

    // Invokes the first public method with a matching name and arity that accepts the arguments;
    // a Class subject means a static call.
    private static Object call(Object subject, String methodName,
                               Object... arguments) throws Exception {
        // getMethods lists public methods, inherited ones included, and matching overloads are
        // tried in that order.
        Class<?> type = subject instanceof Class
                ? (Class<?>) subject : subject.getClass();
        Method[] methods = type.getMethods();
        for (Method method : methods) {
            if (!method.getName().equals(methodName) ||
                    method.getParameterTypes().length != arguments.length) {
                continue;
            }
            method.setAccessible(true);
            // An IllegalArgumentException means the arguments did not fit this overload, so the
            // next one is tried; an exception thrown inside the method arrives as
            // InvocationTargetException and propagates.
            try {
                return method.invoke(subject instanceof Class
                        ? null : subject, arguments);
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Reached when no method matched the name and arity, or every match rejected the
        // arguments.
        throw new NoSuchMethodException(methodName);
    }

    private static Object session(Context context) throws Exception {
        return cls("utils.SessionManager")
                .getConstructor(Context.class)
                .newInstance(context);
    }

    private static boolean isLoggedIn(Context context) {
        try {
            Object session = session(context);
            return Boolean.TRUE.equals(call(session, "isLoggedIn"));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Prefers the catalog store's trimmed identity; otherwise it joins the session values as
     * server|username, e.g. "host" and "u1" give "host|u1", and it returns "" when both are blank
     * or the session cannot be read.
     */
    private static String identity(Context context) {
        try {
            String value = (String) call(cls("utils.PlaylistCatalogStore"),
                    "identity", context);
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        } catch (Throwable ignored) {
        }
        try {
            Object session = session(context);
            String server = String.valueOf(call(session, "getServerUrl")).trim();
            String username = String.valueOf(call(session, "getUsername")).trim();
            return server.isEmpty() && username.isEmpty()
                    ? "" : server + "|" + username;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Falls back to the identity when IptvRequest354 or its method cannot be used, so the success
     * bookkeeping still has a key.
     */
    private static String generation(Context context) {
        try {
            return (String) call(cls("utils.IptvRequest354"), "generation",
                    session(context));
        } catch (Throwable ignored) {
            return identity(context);
        }
    }

    private static boolean alive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Returns true only for a logged-in user with a non-empty identity whose stored success day is
     * not today; any failure answers false, so no sync is forced.
     */
    public static synchronized boolean shouldSync(Context context) {
        if (context == null) {
            return false;
        }
        try {
            if (!isLoggedIn(context)) {
                return false;
            }
            String identity = identity(context);
            if (identity.isEmpty()) {
                return false;
            }
            String today = today();
            if (today.equals(MEMORY_DAY.get(identity))) {
                return false;
            }
            if (!today.equals(prefs(context).getString(
                    "last_success_day_" + identity, ""))) {
                return true;
            }
            // Caching the match means later calls on the same day return at the MEMORY_DAY check
            // without reading preferences.
            MEMORY_DAY.put(identity, today);
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Admits one live sync activity per identity, and a second one finishes itself and returns
     * false. The winner is registered and its attempt time is stored with commit, which writes at
     * once, so onMainResumed's cooldown sees it.
     */
    public static synchronized boolean onSyncCreated(Activity activity) {
        if (activity == null) {
            return false;
        }
        try {
            String identity = identity(activity);
            WeakReference<Activity> reference = RUNNING.get(identity);
            Activity other = reference == null ? null : reference.get();
            if (alive(other) && other != activity) {
                activity.finish();
                return false;
            }
            IDENTITIES.put(activity, identity);
            COMPLETE.put(activity, Boolean.TRUE);
            RUNNING.put(identity, new WeakReference<>(activity));
            // An empty identity is still registered in the maps, but no attempt time is stored for
            // it.
            if (!identity.isEmpty()) {
                prefs(activity).edit()
                        .putLong("last_attempt_" + identity,
                                System.currentTimeMillis())
                        .commit();
            }
            return true;
        } catch (Throwable ignored) {
            // A bookkeeping failure still returns true, so the sync itself goes on.
            return true;
        }
    }

    public static synchronized void noteReport(Activity activity,
                                               boolean complete) {
        if (activity != null) {
            // Replaces the completeness flag that onSyncCreated set to true.
            COMPLETE.put(activity, complete);
        }
    }

    /**
     * Marks today as synced for the identity, resets the retry state for the current generation,
     * and then tells the catalog to refresh.
     */
    public static synchronized void markSuccess(Context context) {
        if (context == null) {
            return;
        }
        try {
            String identity = identity(context);
            // For a sync activity, the identity captured in onSyncCreated takes priority, so the
            // success is filed under the account the sync started with.
            if (context instanceof Activity) {
                String fromActivity =
                        IDENTITIES.get((Activity) context);
                if (fromActivity != null && !fromActivity.isEmpty()) {
                    identity = fromActivity;
                }
            }
            String today = today();
            if (!identity.isEmpty()) {
                MEMORY_DAY.put(identity, today);
                prefs(context).edit()
                        .putString("last_success_day_" + identity, today)
                        .putLong("last_success_ts_" + identity,
                                System.currentTimeMillis())
                        .commit();
            }
            String generation = generation(context);
            if (generation != null && !generation.isEmpty()) {
                SUCCEEDED.put(generation,
                        SystemClock.elapsedRealtime());
                FAILURES.remove(generation);
                NEXT.remove(generation);
            }
            notifyCatalogUpdated(context);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Frees the running slot only if this activity still owns it, so a newer sync for the same
     * identity stays registered; the identity mapping is kept until onSyncDestroyed.
     */
    public static synchronized void onSyncLeaving(Activity activity) {
        if (activity == null) {
            return;
        }
        String identity = IDENTITIES.get(activity);
        if (identity != null) {
            WeakReference<Activity> reference = RUNNING.get(identity);
            if (reference != null && reference.get() == activity) {
                RUNNING.remove(identity);
            }
        }
    }

    /**
     * Removes every entry for the activity; the same ownership check guards the running slot.
     */
    public static synchronized void onSyncDestroyed(Activity activity) {
        if (activity == null) {
            return;
        }
        String identity = IDENTITIES.remove(activity);
        COMPLETE.remove(activity);
        if (identity != null) {
            WeakReference<Activity> reference = RUNNING.get(identity);
            if (reference != null && reference.get() == activity) {
                RUNNING.remove(identity);
            }
        }
    }

    public static synchronized void onMainPaused(Activity activity) {
    }

    /**
     * Launches SyncActivity and finishes the main screen only when a sync is due, none is running
     * for the identity, and the last attempt is at least RETRY_COOLDOWN_MS old.
     */
    public static synchronized void onMainResumed(Activity activity) {
        if (!alive(activity)) {
            return;
        }
        try {
            if (!isLoggedIn(activity) || !shouldSync(activity)) {
                return;
            }
            String identity = identity(activity);
            if (identity.isEmpty()) {
                return;
            }
            WeakReference<Activity> reference = RUNNING.get(identity);
            if (reference != null && alive(reference.get())) {
                return;
            }
            long now = System.currentTimeMillis();
            long last = prefs(activity).getLong(
                    "last_attempt_" + identity, 0L);
            // An attempt stored 180,000 ms ago is under 300,000 ms, so this resume is skipped; a
            // missing entry reads as 0 and passes.
            if (now - last < RETRY_COOLDOWN_MS) {
                return;
            }
            // The attempt time is stored before launching, so resumes within the next five minutes
            // do not launch again even if the sync screen never registers.
            prefs(activity).edit()
                    .putLong("last_attempt_" + identity, now)
                    .commit();
            Intent intent = new Intent();
            intent.setClassName(activity,
                    "com.dorvera.tv.ui.sync.SyncActivity");
            activity.startActivity(intent);
            activity.finish();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Tries Content353.afterPlaylistSync and, if that fails for any reason, including an error
     * inside it, tries catalogUpdated; a second failure is ignored.
     */
    private static void notifyCatalogUpdated(Context context) {
        try {
            call(cls("utils.Content353"), "afterPlaylistSync", context);
        } catch (Throwable ignored) {
            try {
                call(cls("utils.Content353"), "catalogUpdated",
                        context);
            } catch (Throwable ignoredAgain) {
            }
        }
    }
}
