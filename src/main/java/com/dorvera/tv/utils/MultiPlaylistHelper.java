/*
 * Keeps up to two saved playlist logins in one private SharedPreferences file, as one set of
 * slot_N_ keys per slot plus an active_slot number and a logged_out flag, and moves them into and
 * out of SessionManager. The storage methods (getSlot, saveSlot, removeSlot, clearAll) are the
 * base the other flows build on. The delete, logout and fallback handlers first call
 * ensureCurrentSaved so the live session is written into the active slot, then either shuffle
 * slots so the one survivor sits in slot 1 or switch to the other slot. Then they push the chosen
 * slot into the session and restart at SyncActivity or LoginActivity. Some session state is read
 * and reset through reflection on SessionManager's static cache and cacheLoaded fields and on
 * RetrofitClient's INSTANCE.setToken.
 */
package com.dorvera.tv.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dorvera.tv.ui.auth.LoginActivity;
import com.dorvera.tv.ui.sync.SyncActivity;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * MultiPlaylistHelper
 *
 * Controla el sistema de listas múltiples: guarda y restaura hasta dos listas
 * (slot 1 y slot 2) con sus credenciales locales en las SharedPreferences
 * "playlists_storage".
 */
public final class MultiPlaylistHelper {

    private static final String PREF_NAME = "playlists_storage";
    private static final String KEY_ACTIVE_SLOT = "active_slot";
    private static final String TAG = "MultiPlaylistHelper";

    // Evita bucles: el cambio automático a la otra lista se intenta una sola vez por ejecución.
    private static boolean fallbackAttempted = false;

    private MultiPlaylistHelper() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Any stored value other than 2 reads as 1, including a missing key, so a wiped file or a null
     * context yields slot 1.
     */
    public static int getActiveSlot(Context context) {
        if (context == null) return 1;
        return prefs(context).getInt(KEY_ACTIVE_SLOT, 1) == 2 ? 2 : 1;
    }

    /**
     * Writes use the same rule, so setActiveSlot(ctx, 3) stores 1; commit is synchronous, so a
     * getActiveSlot right after in the same flow sees the new value.
     */
    public static void setActiveSlot(Context context, int slot) {
        if (context == null) return;
        prefs(context).edit().putInt(KEY_ACTIVE_SLOT, slot == 2 ? 2 : 1).commit();
    }

    /**
     * Returns a fresh snapshot on each call, which callers freely mutate. The slot number is not
     * checked, so slot 3 reads absent keys and gets the defaults: empty strings, status "active",
     * profileId 0. A null context returns an object with only slot set.
     */
    public static PlaylistSlot getSlot(Context context, int slot) {
        PlaylistSlot out = new PlaylistSlot();
        out.slot = slot;
        if (context == null) return out;

        SharedPreferences p = prefs(context);
        String prefix = "slot_" + slot + "_";
        out.token = p.getString(prefix + "token", "");
        out.username = p.getString(prefix + "username", "");
        out.password = p.getString(prefix + "password", "");
        out.serverUrl = p.getString(prefix + "server_url", "");
        out.dnsName = p.getString(prefix + "dns_name", "");
        out.userId = p.getString(prefix + "user_id", "");
        out.expiresAt = p.getString(prefix + "expires_at", "");
        out.status = p.getString(prefix + "status", "active");
        out.profileId = p.getInt(prefix + "profile_id", 0);
        out.profileName = p.getString(prefix + "profile_name", "");
        out.profileAvatar = p.getString(prefix + "profile_avatar", "");
        return out;
    }

    /**
     * Slot numbers other than 1 or 2 are silently dropped. Null fields are stored as "" (status as
     * "active"), so a later getSlot returns the same defaults a new PlaylistSlot has.
     */
    public static void saveSlot(Context context, PlaylistSlot data) {
        if (context == null || data == null) return;
        if (data.slot != 1 && data.slot != 2) return;

        SharedPreferences.Editor e = prefs(context).edit();
        String prefix = "slot_" + data.slot + "_";

        // Al guardar una lista se quita la marca de sesión cerrada,
        // así syncActiveSlotIfSessionEmpty vuelve a restaurar listas guardadas.
        e.putBoolean("logged_out", false);

        e.putString(prefix + "token", data.token == null ? "" : data.token);
        e.putString(prefix + "username", data.username == null ? "" : data.username);
        e.putString(prefix + "password", data.password == null ? "" : data.password);
        e.putString(prefix + "server_url", data.serverUrl == null ? "" : data.serverUrl);
        e.putString(prefix + "dns_name", data.dnsName == null ? "" : data.dnsName);
        e.putString(prefix + "user_id", data.userId == null ? "" : data.userId);
        e.putString(prefix + "expires_at", data.expiresAt == null ? "" : data.expiresAt);
        e.putString(prefix + "status", data.status == null ? "active" : data.status);
        e.putInt(prefix + "profile_id", data.profileId);
        e.putString(prefix + "profile_name", data.profileName == null ? "" : data.profileName);
        e.putString(prefix + "profile_avatar", data.profileAvatar == null ? "" : data.profileAvatar);
        e.commit();
    }

    /**
     * Only this slot's keys go; active_slot and logged_out are left as they were, so callers that
     * empty the active slot must also set active_slot themselves.
     */
    public static void removeSlot(Context context, int slot) {
        if (context == null || (slot != 1 && slot != 2)) return;

        SharedPreferences.Editor e = prefs(context).edit();
        String prefix = "slot_" + slot + "_";
        e.remove(prefix + "token");
        e.remove(prefix + "username");
        e.remove(prefix + "password");
        e.remove(prefix + "server_url");
        e.remove(prefix + "dns_name");
        e.remove(prefix + "user_id");
        e.remove(prefix + "expires_at");
        e.remove(prefix + "status");
        e.remove(prefix + "profile_id");
        e.remove(prefix + "profile_name");
        e.remove(prefix + "profile_avatar");
        e.commit();
    }

    /**
     * clear() wipes every key in the file, active_slot included, so getActiveSlot returns 1
     * afterwards. The logged_out put in the same editor survives because SharedPreferences applies
     * clear() before any puts at commit.
     */
    public static void clearAll(Context context) {
        if (context == null) return;
        removeSlot(context, 1);
        removeSlot(context, 2);

        // La marca logged_out=true bloquea la restauración automática de listas
        // hasta que se guarde una lista de nuevo.
        prefs(context).edit()
                .clear()
                .putBoolean("logged_out", true)
                .commit();
    }

    /**
     * Drops the active slot. If the other one is configured it becomes slot 1 and active, and the
     * fallback guard is re-armed; otherwise everything is wiped and logged_out is set. Example:
     * active 1 and slot 2 configured gives slot_1_ removed, slot 2's data rewritten under slot_1_,
     * slot_2_ removed, active_slot 1.
     */
    public static void clearSavedSession(Context context) {
        if (context == null) return;
        int current = getActiveSlot(context);
        int other = current == 1 ? 2 : 1;
        PlaylistSlot otherSlot = getSlot(context, other);
        removeSlot(context, current);

        // otherSlot was read before removeSlot ran, so it still holds the other slot's data here.
        if (otherSlot.isConfigured()) {
            if (otherSlot.slot == 2) {
                otherSlot.slot = 1;
                saveSlot(context, otherSlot);
                removeSlot(context, 2);
            }
            setActiveSlot(context, 1);
            fallbackAttempted = false;
        } else {
            clearAll(context);
        }
    }

    /**
     * Writes the live session into the active slot. It starts from the stored slot, so expiresAt
     * and status, which the session does not supply, keep their saved values. A logged-out session
     * or a blank token returns early, so an empty session never overwrites a stored slot.
     */
    public static void ensureCurrentSaved(Context context, SessionManager session) {
        if (context == null || session == null || !session.isLoggedIn()) return;

        int current = getActiveSlot(context);
        PlaylistSlot data = getSlot(context, current);
        String token = session.getToken();
        if (token == null || token.trim().isEmpty()) return;

        data.slot = current;
        data.token = token;
        data.username = session.getUsername();
        data.password = session.getStoredPassword();
        data.serverUrl = session.getServerUrl();
        data.dnsName = session.getServerDisplayName();
        data.userId = session.getUserId();
        data.profileId = session.getActiveProfileId();
        data.profileName = session.getActiveProfileName();
        data.profileAvatar = session.getActiveProfileAvatar();
        saveSlot(context, data);
        android.util.Log.d("MultiPlaylistHelper", "Current session successfully updated in Slot " + current);
    }

    /**
     * Restaura en SessionManager la lista guardada activa (o la otra, si la activa no está configurada).
     * Si no hay ninguna lista guardada, sincroniza RetrofitClient con el token en caché de SessionManager.
     */
    public static void syncActiveSlotIfSessionEmpty(Context context, SessionManager session) {
        // The order is: logged_out flag, then the active slot, then the other slot, then the token
        // cached in SessionManager.
        if (context == null || session == null) return;

        android.content.SharedPreferences p = prefs(context);

        // Tras un cierre de sesión no se restaura ninguna lista: se limpia la sesión en caché.
        if (p.getBoolean("logged_out", false)) {
            clearCurrentSession(context, session);
            return;
        }

        PlaylistSlot active = getSlot(context, getActiveSlot(context));
        if (!active.isConfigured()) {
            // Example: active 1 is empty and slot 2 is configured, so active_slot becomes 2 and
            // slot 2 is applied. If both are empty, active_slot is left unchanged.
            int fallback = active.slot == 1 ? 2 : 1;
            active = getSlot(context, fallback);
            if (active.isConfigured()) setActiveSlot(context, active.slot);
        }
        if (active.isConfigured()) {
            applySlotToSession(context, session, active);
            return;
        }

        // No saved list: whatever token SessionManager's static cache holds is pushed to
        // RetrofitClient, or "" if the cache is null. Any reflection failure is swallowed and the
        // client token stays as it was.
        try {
            Field cacheField = SessionManager.class.getDeclaredField("cache");
            cacheField.setAccessible(true);
            Map cache = (Map) cacheField.get(null);
            setApiToken(cache == null ? "" : (String) cache.get("token"));
        } catch (Exception ignored) {}
    }

    /**
     * Resolves RetrofitClient by class name and calls setToken on its static INSTANCE; any lookup
     * or invoke exception is ignored.
     */
    private static void setApiToken(String token) {
        try {
            Class<?> retrofit = Class.forName("com.dorvera.tv.data.api.RetrofitClient");
            Object inst = retrofit.getField("INSTANCE").get(null);
            retrofit.getMethod("setToken", String.class).invoke(inst, token);
        } catch (Exception ignored) {}
    }

    /**
     * The cache map is copied, the credential keys are blanked in the copy, and the copy is set
     * back into the static field. Other keys in the map pass through unchanged, and cacheLoaded is
     * forced to true alongside. Active profile id 0 and the API token are reset too. An exception
     * is logged, not rethrown, and any steps done before it stay done.
     */
    private static void clearCurrentSession(Context context, SessionManager session) {
        try {
            // Vacía las credenciales de la caché en memoria de SessionManager.
            Field cacheField = SessionManager.class.getDeclaredField("cache");
            cacheField.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, String> cache = (Map<String, String>) cacheField.get(null);
            if (cache == null) cache = new HashMap<String, String>();
            else cache = new HashMap<String, String>(cache);
            cache.put("token", "");
            cache.put("username", "");
            cache.put("server", "");
            cache.put("userId", "");
            cache.put("password", "");
            cache.put("profileName", "");
            cache.put("profileAvatar", "");
            cache.put("profileId", "0");
            cacheField.set(null, cache);

            Field cacheLoadedField = SessionManager.class.getDeclaredField("cacheLoaded");
            cacheLoadedField.setAccessible(true);
            cacheLoadedField.setBoolean(null, true);

            session.setActiveProfileImmediate(0, "", "");
            setApiToken("");
        } catch (Exception e) {
            android.util.Log.e("MultiPlaylistHelper", "Unable to clear local session", e);
        }
    }

    /**
     * Unlike ensureCurrentSaved, this builds the slot from a new SessionManager without checking
     * login or token, so blank values can be stored. expiresAt and status start at their defaults
     * before Playlist357.slotMetadata gets the object, and saveSlot then drops any slot number
     * other than 1 or 2.
     */
    public static void saveSlotFromSession(Context context, int slot) {
        if (context == null) return;
        SessionManager session = new SessionManager(context);
        PlaylistSlot data = new PlaylistSlot();
        data.slot = slot;
        data.token = session.getToken();
        data.username = session.getUsername();
        data.password = session.getStoredPassword();
        data.serverUrl = session.getServerUrl();
        data.dnsName = session.getServerDisplayName();
        data.userId = session.getUserId();
        data.profileId = session.getActiveProfileId();
        data.profileName = session.getActiveProfileName();
        data.profileAvatar = session.getActiveProfileAvatar();
        Playlist357.slotMetadata(data);
        saveSlot(context, data);
    }

    public static void clearCatalogCache(Context context) {
        // Catalogue databases are kept per account; what goes is what was read from them.
        Content353.catalogUpdated(context);
    }

public interface AuthCallback {
    void onSuccess(PlaylistSlot slot);
    void onError(String message);
}

/**
 * Deleting with fewer than two configured lists wipes everything and goes to login. Deleting the
 * active list hands off to handleSmartLogout. Deleting the other list keeps the active account and
 * refreshes the account views. Example: active 2, delete 1 gives slot 2's data rewritten as slot
 * 1, slot_2_ removed and active_slot 1, so the same account stays active under slot 1.
 */
public static void handleDeleteSlot(Activity activity, int slotToDelete, ViewGroup root) {
    if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
    
    SessionManager session = new SessionManager(activity);
    MultiPlaylistHelper.ensureCurrentSaved(activity, session);
    
    int activeSlot = getActiveSlot(activity);
    PlaylistSlot slot1 = getSlot(activity, 1);
    PlaylistSlot slot2 = getSlot(activity, 2);
    boolean hasBoth = slot1.isConfigured() && slot2.isConfigured();
    
    if (!hasBoth) {
        MultiPlaylistHelper.clearAll(activity);
        MultiPlaylistHelper.clearCurrentSession(activity, session);
        MultiPlaylistHelper.clearCatalogCache(activity);
        Intent login = new Intent(activity, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK starts login on a fresh task, emptying the back stack so Back
        // cannot return into the wiped session; finish() then closes this screen.
        login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(login);
        activity.finish();
        return;
    }
    
    if (slotToDelete == activeSlot) {
        handleSmartLogout(activity);
    } else {
        if (slotToDelete == 2) {
            MultiPlaylistHelper.removeSlot(activity, 2);
        } else {
            // keep is the slot2 snapshot read above; setting its slot to 1 makes saveSlot write it
            // under the slot_1_ keys.
            PlaylistSlot keep = slot2;
            keep.slot = 1;
            saveSlot(activity, keep);
            MultiPlaylistHelper.removeSlot(activity, 2);
            setActiveSlot(activity, 1);
        }
        Toast.makeText(activity, "Lista eliminada.", Toast.LENGTH_SHORT).show();
        if (root != null) {
            // Both account views are rebuilt from root's root view so the deleted list disappears
            // from the screen.
            AccountExtraHelper.initMobileAccount(activity, root.getRootView());
            AccountExtraHelper.initTvAccount(activity, root.getRootView());
        }
    }
}

/**
 * Cierra la lista activa:
 * - Si hay dos listas guardadas, aplica la otra a la sesión y abre SyncActivity.
 * - La lista restante queda siempre en el slot 1.
 * - Si no hay dos listas, borra todo y vuelve al login.
 */
public static void handleSmartLogout(Activity activity) {
    if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

    SessionManager session = new SessionManager(activity);
    MultiPlaylistHelper.ensureCurrentSaved(activity, session);

    int activeSlot = getActiveSlot(activity);
    PlaylistSlot slot1 = getSlot(activity, 1);
    PlaylistSlot slot2 = getSlot(activity, 2);
    boolean hasBoth = slot1.isConfigured() && slot2.isConfigured();

    if (!hasBoth) {
        MultiPlaylistHelper.clearAll(activity);
        MultiPlaylistHelper.clearCurrentSession(activity, session);
        MultiPlaylistHelper.clearCatalogCache(activity);

        Intent login = new Intent(activity, LoginActivity.class);
        login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(login);
        activity.finish();
        return;
    }

    // When active is 1, slot 2 is moved down to slot 1. When active is 2, slot 1 already holds the
    // survivor, so only slot_2_ is removed. Either way the result is active_slot 1.
    PlaylistSlot finalSlot;
    if (activeSlot == 1) {
        finalSlot = slot2;
        finalSlot.slot = 1;
        saveSlot(activity, finalSlot);
        MultiPlaylistHelper.removeSlot(activity, 2);
        setActiveSlot(activity, 1);
    } else {
        finalSlot = slot1;
        MultiPlaylistHelper.removeSlot(activity, 2);
        setActiveSlot(activity, 1);
    }

    // This is applied only after the reshuffle, so the session matches what is now stored in slot
    // 1. The catalog cache is then dropped because the account has changed.
    applySlotToSession(activity, session, finalSlot);
    MultiPlaylistHelper.clearCatalogCache(activity);
    Toast.makeText(activity, "Cambiando a lista guardada: " + finalSlot.username, Toast.LENGTH_SHORT).show();

    Intent resumeSync = new Intent(activity, SyncActivity.class);
    resumeSync.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    activity.startActivity(resumeSync);
    activity.finish();
}

/**
 * Returns true only when it switched to the other configured slot. The guard is set only on
 * success, so a call that finds no other list leaves it false and a later call can try again.
 * Slots are not reshuffled here, so active_slot may become 2. Example: active 1 with slot 2
 * configured gives active_slot 2, slot 2 applied, cache cleared, true.
 */
public static boolean checkAndFallback(Context context, SessionManager session) {
    if (context == null || session == null) return false;
    if (fallbackAttempted) {
        android.util.Log.w("MultiPlaylistHelper", "Fallback already attempted in this run, skipping to prevent loop");
        return false;
    }
    // Saving the failing session first keeps its latest token and profile stored under its slot.
    ensureCurrentSaved(context, session);

    int current = getActiveSlot(context);
    int target = current == 1 ? 2 : 1;
    PlaylistSlot fallback = getSlot(context, target);
    if (fallback.isConfigured()) {
        fallbackAttempted = true;
        setActiveSlot(context, target);
        applySlotToSession(context, session, fallback);
        clearCatalogCache(context);
        android.util.Log.i("MultiPlaylistHelper", "Fallback switched playlist slot");
        return true;
    }
    return false;
}

/**
 * Each place in this class that loads a saved slot into the session goes through this call.
 */
public static void applySlotToSession(Context context, SessionManager session, PlaylistSlot data) {
    Playlist357.apply(context, session, data);
}

public static void handlePrimaryAuthSuccess(Activity activity) {
    Playlist357.authenticated(activity, 1);
}

public static void handleSecondPlaylistAuthSuccess(Activity activity) {
    Playlist357.secondAuthenticated(activity);
}

public static void switchToSlot(Activity activity, int targetSlot) {
    Playlist357.switchToSlot(activity, targetSlot);
}

/**
 * A mutable holder mirroring the slot_N_ keys, with defaults equal to getSlot's defaults. The slot
 * field decides which keys saveSlot writes, which is how the flows above move a list from slot 2
 * to slot 1.
 */
public static class PlaylistSlot {
    public int slot = 1;
    public String token = "";
    public String username = "";
    public String password = "";
    public String serverUrl = "";
    public String dnsName = "";
    public String userId = "";
    public String expiresAt = "";
    public String status = "active";
    public int profileId = 0;
    public String profileName = "";
    public String profileAvatar = "";

    // Una lista está configurada si tiene usuario y token no vacíos.
    public boolean isConfigured() {
        // trim() makes whitespace-only values count as empty, so username "  " is not configured;
        // password and server are not checked.
        return username != null && !username.trim().isEmpty() && token != null && !token.trim().isEmpty();
    }
}

}
