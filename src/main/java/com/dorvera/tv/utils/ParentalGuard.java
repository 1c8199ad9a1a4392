/*
 * Decides whether a category, movie, series, live channel or player start may go ahead, and asks
 * for a four-digit parental PIN in a dialog when it may not. Every access check first reads the
 * parental-enabled and kids-profile flags from SharedPreferences, then asks LiveStateGuard whether
 * the item counts as adult, and either runs the caller's callback at once or shows the PIN dialog
 * with that callback as its success action. Settings are written to two preference files and read
 * primary-first, so older readers of either file keep working. Category ids seen while lists load
 * are kept in process-wide concurrent collections, and the adult ones are also saved to
 * preferences.
 */
package com.dorvera.tv.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvera.tv.R;
import com.dorvera.tv.data.local.CategoryEntity;
import com.dorvera.tv.data.local.MovieCategoryEntity;
import com.dorvera.tv.data.local.MovieEntity;
import com.dorvera.tv.data.local.SeriesCategoryEntity;
import com.dorvera.tv.data.local.SeriesEntity;
import com.dorvera.tv.data.model.XtreamCategory;
import com.dorvera.tv.data.model.XtreamStream;
import com.dorvera.tv.ui.livetv.LiveTVActivity;
import com.dorvera.tv.ui.player.PlayerActivity;
import com.dorvera.tv.ui.profiles.ProfilesActivity;
import com.dorvera.tv.ui.tv.TvCatItem;
import com.dorvera.tv.ui.tv.TvPlayerActivity;
import com.dorvera.tv.ui.tv.TvProfilesActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * PIN parental + contracapa compartida para categorías y reproductor.
 * Acepta entrada rápida, mantiene botones de pantalla y evita cierres por reventar la UI.
 */
public final class ParentalGuard {

    /**
     * Preference file names and keys; the methods below mostly repeat the primary file name as a
     * literal, so a rename must change both.
     */
    private static final String PREF_PRIMARY = "parental_control";
    private static final String PREF_FALLBACK = "parental_prefs";
    private static final String KEY_ENABLED = "parental_enabled";
    private static final String KEY_PIN = "parental_pin";
    private static final String KEY_ADULT_CAT_IDS = "adult_category_ids";
    private static final String DEFAULT_PIN = "0000";

    private static final List<String> ADULT_KEYWORDS = Arrays.asList(
            "adult", "adulto", "adultos", "xxx", "xx",
            "18+", "+18", "porno", "porn",
            "erotic", "erotica", "erotico",
            "hot", "playboy", "venus", "penthouse", "brazzers", "redlight", "hustler", "dorcel", "man-x", "babes",
            "sex", "sexx", "sexmex", "onlyfans", "privilege", "private",
            "censored", "uncensored", "hentai", "hardcore", "milf",
            "sensual", "latinas xxx", "best xxx"
    );

    /**
     * Adult category ids for the whole process, filled by registerCategory and
     * loadSavedAdultCategories; a concurrent set because lists may be registered from background
     * threads while the UI reads it.
     */
    private static final Set<String> adultCategoryIds = ConcurrentHashMap.newKeySet();
    /**
     * Maps trimmed category id to trimmed category name for every category registered, adult or
     * not.
     */
    private static final Map<String, String> categoryMap = new ConcurrentHashMap<>();
    private static volatile boolean dbScanned = false;

    /**
     * Static helpers only; no instances.
     */
    private ParentalGuard() {}

    /* ===================== BASE ===================== */

    public static boolean isParentalEnabled(Context context) {
        // A null context counts as enabled, so the guarded default is to ask for the PIN.
        if (context == null) return true;
        try {
            SharedPreferences prefs = context.getSharedPreferences("parental_control", Context.MODE_PRIVATE);
            // contains() is checked first so that an explicit false in the primary file wins over
            // the fallback file, instead of getBoolean's default hiding it.
            if (prefs.contains(KEY_ENABLED)) return prefs.getBoolean(KEY_ENABLED, true);
            return context.getSharedPreferences(PREF_FALLBACK, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, true);
        } catch (Throwable ignored) {
            // Any preference error also resolves to enabled.
            return true;
        }
    }

    /**
     * Reports whether the active profile is a kids profile; the access checks still guard content
     * when this is true even if parental control is switched off.
     */
    public static boolean isKids(Context context) {
        if (context == null) return false;
        try {
            SharedPreferences prefs = context.getSharedPreferences("parental_control", Context.MODE_PRIVATE);
            // The primary file is trusted only when it holds the key; otherwise the app_prefs flag
            // is read, and a missing flag means not kids.
            if (prefs.contains("active_profile_kids")) return prefs.getBoolean("active_profile_kids", false);
            return context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getBoolean("profile_is_kids", false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Writes the kids flag to both preference files under their different keys, so isKids gives
     * the same answer whichever file it reads.
     */
    public static void setKids(Context context, boolean enabled) {
        if (context == null) return;
        try {
            context.getSharedPreferences("parental_control", Context.MODE_PRIVATE)
                    .edit().putBoolean("active_profile_kids", enabled).apply();
            context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                    .edit().putBoolean("profile_is_kids", enabled).apply();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the same flag to both files so the primary-first read in isParentalEnabled and any
     * reader of the fallback file agree.
     */
    public static void setParentalEnabled(Context context, boolean enabled) {
        if (context == null) return;
        try {
            context.getSharedPreferences("parental_control", Context.MODE_PRIVATE)
                    .edit().putBoolean(KEY_ENABLED, enabled).apply();
            context.getSharedPreferences(PREF_FALLBACK, Context.MODE_PRIVATE)
                    .edit().putBoolean(KEY_ENABLED, enabled).apply();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Current PIN as kept by ParentalProfile358; verifyPin compares against this, not against the
     * legacy stores below.
     */
    public static String getPin(Context context) {
        return ParentalProfile358.getPin(context);
    }

    /**
     * Reads a PIN from the legacy stores: the primary file wins if its value is four characters
     * after trimming, else the fallback file, else DEFAULT_PIN. Example: a stored " 1234 " returns
     * "1234", while a stored "12345" is skipped and the fallback file is tried.
     */
    public static String getPinLegacy358(Context context) {
        if (context == null) return DEFAULT_PIN;
        try {
            SharedPreferences prefs = context.getSharedPreferences("parental_control", Context.MODE_PRIVATE);
            String pin = prefs.getString(KEY_PIN, null);
            if (pin != null && pin.trim().length() == 4) return pin.trim();

            pin = context.getSharedPreferences(PREF_FALLBACK, Context.MODE_PRIVATE).getString(KEY_PIN, DEFAULT_PIN);
            if (pin != null && pin.trim().length() == 4) return pin.trim();
        } catch (Throwable ignored) {}
        return DEFAULT_PIN;
    }

    /**
     * Delegates to ParentalProfile358, so the new PIN is stored wherever getPin reads it.
     */
    public static void setPin(Context context, String pin) {
        ParentalProfile358.setPin(context, pin);
    }

    /**
     * Only the length is checked: anything that trims to exactly four characters is saved to both
     * legacy files; anything else, or a null context, does nothing.
     */
    public static void setPinLegacy358(Context context, String pin) {
        if (context == null || pin == null || pin.trim().length() != 4) return;
        try {
            String value = pin.trim();
            context.getSharedPreferences("parental_control", Context.MODE_PRIVATE).edit().putString(KEY_PIN, value).apply();
            context.getSharedPreferences(PREF_FALLBACK, Context.MODE_PRIVATE).edit().putString(KEY_PIN, value).apply();
        } catch (Throwable e) { e.printStackTrace(); }
    }

    /**
     * Input is trimmed before comparison, so " 1234" matches a PIN of "1234"; a null pin is always
     * rejected.
     */
    public static boolean verifyPin(Context context, String pin) {
        if (pin == null) return false;
        return getPin(context).equals(pin.trim());
    }

    /* ===================== CATEGORÍAS REALES XTREAM ===================== */

    public static void registerCategory(Context context, String categoryId, String categoryName) {
        // Ids and names are trimmed before use, so " 42 " and "42" refer to the same category in
        // both collections.
        try {
            if (categoryId == null || categoryName == null) return;
            String cleanId = categoryId.trim();
            String cleanName = categoryName.trim();
            // Every category is mapped, adult or not; a later call with the same id replaces the
            // name.
            categoryMap.put(cleanId, cleanName);

            // The id is tested as well as the name, so an id that itself carries an adult marker
            // is flagged even when the name does not.
            if (isAdultText(cleanName) || isAdultText(cleanId)) {
                adultCategoryIds.add(cleanId);
                if (context != null) {
                    SharedPreferences prefs = context.getSharedPreferences("parental_control", Context.MODE_PRIVATE);
                    Set<String> saved = prefs.getStringSet(KEY_ADULT_CAT_IDS, null);
                    // The set from getStringSet is copied into a new HashSet because the set
                    // returned by SharedPreferences must not be modified in place.
                    Set<String> merged = saved != null ? new HashSet<>(saved) : new HashSet<String>();
                    // Preferences are written only when the id is new to the saved set, so
                    // registering the same list again causes no writes.
                    if (merged.add(cleanId)) {
                        prefs.edit().putStringSet(KEY_ADULT_CAT_IDS, merged).apply();
                        context.getSharedPreferences(PREF_FALLBACK, Context.MODE_PRIVATE).edit().putStringSet(KEY_ADULT_CAT_IDS, merged).apply();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the ids already saved first, then registers each element whose type is one of the four
     * known category classes; other objects are silently ignored. An exception from any element
     * stops the loop for the rest of the list.
     */
    public static void registerCategories(Context context, List<?> categories) {
        if (categories == null) return;
        try {
            loadSavedAdultCategories(context);
            for (Object object : categories) {
                if (object instanceof XtreamCategory) {
                    XtreamCategory c = (XtreamCategory) object;
                    registerCategory(context, c.getCategoryId(), c.getCategoryName());
                } else if (object instanceof CategoryEntity) {
                    CategoryEntity c = (CategoryEntity) object;
                    registerCategory(context, c.getCategoryId(), c.getCategoryName());
                } else if (object instanceof MovieCategoryEntity) {
                    MovieCategoryEntity c = (MovieCategoryEntity) object;
                    registerCategory(context, c.getCategoryId(), c.getCategoryName());
                } else if (object instanceof SeriesCategoryEntity) {
                    SeriesCategoryEntity c = (SeriesCategoryEntity) object;
                    registerCategory(context, c.getCategoryId(), c.getCategoryName());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges the adult ids saved in both preference files into the in-memory set; nothing is ever
     * removed from it here, so ids accumulate for the life of the process.
     */
    private static void loadSavedAdultCategories(Context context) {
        if (context == null) return;
        try {
            Set<String> saved = context.getSharedPreferences("parental_control", Context.MODE_PRIVATE).getStringSet(KEY_ADULT_CAT_IDS, null);
            if (saved != null) adultCategoryIds.addAll(saved);
            Set<String> fallback = context.getSharedPreferences(PREF_FALLBACK, Context.MODE_PRIVATE).getStringSet(KEY_ADULT_CAT_IDS, null);
            if (fallback != null) adultCategoryIds.addAll(fallback);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void scanDatabaseForAdultCategories(Context context) {
    }

    private static void scanTableForAdults(SQLiteDatabase db, String table, String idCol, String nameCol) {
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT " + idCol + ", " + nameCol + " FROM " + table, null);
            if (c == null || !c.moveToFirst()) return;
            int idIdx = c.getColumnIndex(idCol);
            int nameIdx = c.getColumnIndex(nameCol);
            do {
                String id = idIdx >= 0 ? c.getString(idIdx) : null;
                String name = nameIdx >= 0 ? c.getString(nameIdx) : null;
                if (id == null || name == null) continue;
                categoryMap.put(id.trim(), name.trim());
                if (isAdultText(name) || isAdultText(id)) adultCategoryIds.add(id.trim());
            } while (c.moveToNext());
        } catch (Throwable ignored) {
        } finally {
            if (c != null) c.close();
        }
    }

    private static String queryCategoryNameFromDb(Context context, String categoryId) {
        if (context == null || categoryId == null) return null;
        SQLiteDatabase db = null;
        try {
            db = context.openOrCreateDatabase("dorvera_cache.db", Context.MODE_PRIVATE, null);
            if (db == null) return null;
            String[] tables = new String[]{"categories", "movie_categories", "series_categories"};
            for (String table : tables) {
                Cursor c = null;
                try {
                    c = db.rawQuery("SELECT category_name FROM " + table + " WHERE category_id = ? LIMIT 1", new String[]{categoryId.trim()});
                    if (c != null && c.moveToFirst()) return c.getString(0);
                } catch (Throwable ignored) {
                } finally {
                    if (c != null) c.close();
                }
            }
        } catch (Throwable ignored) {
        } finally {
            try { if (db != null && db.isOpen()) db.close(); } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Context-free form; passes a null context on to LiveStateGuard.
     */
    public static boolean isAdult(String categoryId, String categoryName) {
        return isAdult(null, categoryId, categoryName);
    }

    /**
     * Picks the TV layout by the calling activity's class: a class under a .ui.tv. package or
     * whose simple name starts with "Tv" counts as TV. Example: TvPlayerActivity gives true,
     * PlayerActivity gives false.
     */
    public static boolean isTvMode(Activity activity) {
        try {
            return activity != null && (activity.getClass().getName().contains(".ui.tv.")
                    || activity.getClass().getSimpleName().startsWith("Tv"));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /* ===================== CONTROL GENERAL ===================== */

    public static boolean checkCategoryAccess(Activity activity, XtreamCategory category, Runnable onAllowed) {
        // Return value tells the caller whether onAllowed already ran: true means it ran
        // synchronously, false means a PIN dialog is showing and onAllowed runs only after a
        // correct PIN. A null activity or category lets access through at once.
        if (activity == null || category == null) {
            if (onAllowed != null) onAllowed.run();
            return true;
        }
        // The check is skipped only when parental control is off and the profile is not a kids
        // profile; either one being on keeps the guard active.
        if (!isParentalEnabled(activity) && !isKids(activity)) {
            if (onAllowed != null) onAllowed.run();
            return true;
        }
        if (isAdultCategory(activity, category)) {
            // Cancel passes null, so backing out of the dialog closes it and onAllowed never runs.
            showPinDialog(activity,
                    "Categoría para Adultos",
                    "Ingresa tu PIN de control parental",
                    new Runnable() {
                        @Override
                        public void run() {
                            if (onAllowed != null) onAllowed.run();
                        }
                    },
                    null);
            return false;
        }
        if (onAllowed != null) onAllowed.run();
        return true;
    }

    /**
     * Same flow as checkCategoryAccess, with the adult test done by LiveStateGuard.isAdultItem on
     * the movie category.
     */
    public static boolean checkMovieCategoryAccess(Activity activity, MovieCategoryEntity category, final Runnable onAllowed) {
        if (activity == null || category == null) { if (onAllowed != null) onAllowed.run(); return true; }
        if (!isParentalEnabled(activity) && !isKids(activity)) { if (onAllowed != null) onAllowed.run(); return true; }
        if (LiveStateGuard.isAdultItem(activity, category)) {
            showPinDialog(activity, "Categoría para Adultos", "Ingresa tu PIN de control parental", new Runnable() { @Override public void run() { if (onAllowed != null) onAllowed.run(); } }, null);
            return false;
        }
        if (onAllowed != null) onAllowed.run();
        return true;
    }

    /**
     * Same flow as checkCategoryAccess, for a series category.
     */
    public static boolean checkSeriesCategoryAccess(Activity activity, SeriesCategoryEntity category, final Runnable onAllowed) {
        if (activity == null || category == null) { if (onAllowed != null) onAllowed.run(); return true; }
        if (!isParentalEnabled(activity) && !isKids(activity)) { if (onAllowed != null) onAllowed.run(); return true; }
        if (LiveStateGuard.isAdultItem(activity, category)) {
            showPinDialog(activity, "Categoría para Adultos", "Ingresa tu PIN de control parental", new Runnable() { @Override public void run() { if (onAllowed != null) onAllowed.run(); } }, null);
            return false;
        }
        if (onAllowed != null) onAllowed.run();
        return true;
    }

    /**
     * Same flow as checkCategoryAccess, for the TV category item.
     */
    public static boolean checkTvCatAccess(Activity activity, TvCatItem category, final Runnable onAllowed) {
        if (activity == null || category == null) { if (onAllowed != null) onAllowed.run(); return true; }
        if (!isParentalEnabled(activity) && !isKids(activity)) { if (onAllowed != null) onAllowed.run(); return true; }
        if (LiveStateGuard.isAdultItem(activity, category)) {
            showPinDialog(activity, "Categoría para Adultos", "Ingresa tu PIN de control parental", new Runnable() { @Override public void run() { if (onAllowed != null) onAllowed.run(); } }, null);
            return false;
        }
        if (onAllowed != null) onAllowed.run();
        return true;
    }

    /**
     * Same flow as checkCategoryAccess, applied to a single movie with its own dialog title.
     */
    public static boolean checkMovieAccess(Activity activity, MovieEntity movie, final Runnable onAllowed) {
        if (activity == null || movie == null) { if (onAllowed != null) onAllowed.run(); return true; }
        if (!isParentalEnabled(activity) && !isKids(activity)) { if (onAllowed != null) onAllowed.run(); return true; }
        if (LiveStateGuard.isAdultItem(activity, movie)) {
            showPinDialog(activity, "Película para Adultos", "Ingresa tu PIN de control parental", new Runnable() { @Override public void run() { if (onAllowed != null) onAllowed.run(); } }, null);
            return false;
        }
        if (onAllowed != null) onAllowed.run();
        return true;
    }

    /**
     * Same flow as checkCategoryAccess, applied to a single series with its own dialog title.
     */
    public static boolean checkSeriesAccess(Activity activity, SeriesEntity series, final Runnable onAllowed) {
        if (activity == null || series == null) { if (onAllowed != null) onAllowed.run(); return true; }
        if (!isParentalEnabled(activity) && !isKids(activity)) { if (onAllowed != null) onAllowed.run(); return true; }
        if (LiveStateGuard.isAdultItem(activity, series)) {
            showPinDialog(activity, "Serie para Adultos", "Ingresa tu PIN de control parental", new Runnable() { @Override public void run() { if (onAllowed != null) onAllowed.run(); } }, null);
            return false;
        }
        if (onAllowed != null) onAllowed.run();
        return true;
    }

    /**
     * Return value is inverted compared with the check methods: true means a PIN dialog was shown
     * and playback is waiting on it, false means no guard applies (or something failed) and the
     * caller starts playback itself.
     */
    public static boolean enforceIfNeeded(final Activity activity, String categoryId, String categoryName) {
        try {
            if (activity == null || activity.isFinishing()) return false;
            if (!isParentalEnabled(activity) && !isKids(activity)) return false;
            // The player uses LiveStateGuard.isAdultForPlayer rather than isAdult, so the adult
            // decision for playback may differ from the one used for lists.
            if (!LiveStateGuard.isAdultForPlayer(activity, categoryId, categoryName)) return false;

            // On a correct PIN the dialog restarts playback through startPlaybackDirect on
            // whichever of the two player activities this is; on cancel the player activity is
            // finished so nothing plays behind the dialog.
            showPinDialog(activity,
                    "Contenido para Adultos",
                    "Ingresa tu PIN de control parental",
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (activity instanceof PlayerActivity) ((PlayerActivity) activity).startPlaybackDirect();
                                else if (activity instanceof TvPlayerActivity) ((TvPlayerActivity) activity).startPlaybackDirect();
                            } catch (Throwable e) { e.printStackTrace(); }
                        }
                    },
                    new Runnable() { @Override public void run() { activity.finish(); } }
            );
            // Any exception while checking or building the dialog ends in false, the same as no
            // guard.
            return true;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Returns true when the caller may play the channel right away and false when a PIN dialog was
     * shown; after a correct PIN, playChannelDirect plays that channel.
     */
    public static boolean checkLiveChannelAccess(final LiveTVActivity activity, String categoryId, String categoryName, final XtreamStream channel) {
        try {
            if (activity == null || activity.isFinishing() || channel == null) return true;
            if (!isParentalEnabled(activity) && !isKids(activity)) return true;
            // Uses the context-aware isAdult, which passes the activity to LiveStateGuard.
            if (isAdult(activity, categoryId, categoryName)) {
                showPinDialog(activity, "Canal para Adultos", "Ingresa tu PIN de control parental",
                        new Runnable() { @Override public void run() {
                            try { activity.playChannelDirect(channel); } catch (Throwable e) { e.printStackTrace(); }
                        } }, null);
                return false;
            }
        } catch (Throwable ignored) {}
        return true;
    }

    /**
     * Builds and shows the PIN dialog; onAllowed runs only after verifyPin accepts the entry, and
     * onCanceled runs on the cancel button, a system cancel (back or outside touch), or if
     * building the dialog throws. Nothing happens if the activity is null or finishing.
     */
    public static void showPinDialog(final Activity activity, String title, String description, final Runnable onAllowed, final Runnable onCanceled) {
        if (activity == null || activity.isFinishing()) return;
        try {
            final boolean tv = isTvMode(activity);
            // TV and phone use different layouts with different view ids, so every findViewById
            // below picks its id with the same tv flag; each view is null-checked in case a layout
            // lacks it.
            int layout = tv ? R.layout.dialog_pin_425_tv : R.layout.dialog_pin;
            View v = LayoutInflater.from(activity).inflate(layout, null);
            AlertDialog.Builder b = new AlertDialog.Builder(activity, R.style.AlertDialogBase);
            b.setView(v);
            b.setCancelable(true);
            final AlertDialog dialog = b.create();
            // A transparent window background lets the layout draw its own rounded card instead of
            // the default dialog frame.
            if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            final TextView tvTitle = v.findViewById(tv ? R.id.tvPinDialogTitle : R.id.tvTitle);
            final EditText etPin = v.findViewById(tv ? R.id.etPinInput : R.id.etPin);
            if (etPin != null) {
                // Numeric password input with masked digits; save and freeze are turned off so a
                // typed PIN is not restored after a configuration change.
                etPin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                etPin.setTransformationMethod(PasswordTransformationMethod.getInstance());
                etPin.setText("");
                etPin.setHint("••••");
                etPin.setSaveEnabled(false);
                etPin.setFreezesText(false);
            }
            final TextView tvError = v.findViewById(tv ? R.id.tvPinError : R.id.tvError);
            View btnCancel = v.findViewById(tv ? R.id.btnPinCancel : R.id.btnCancel);
            View btnUnlock = v.findViewById(tv ? R.id.btnPinUnlock : R.id.btnUnlock);

            if (tvTitle != null && title != null) tvTitle.setText(title);
            if (tvError != null) tvError.setVisibility(View.INVISIBLE);

            if (btnCancel != null) {
                // Solo en TV los botones reciben foco; en celular el PIN se maneja con teclado.
                btnCancel.setFocusable(tv);
                btnCancel.setFocusableInTouchMode(tv);
                btnCancel.setClickable(true);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        // dismiss() does not fire the cancel listener set below, so onCanceled is
                        // called here directly.
                        hideKeyboard(activity, etPin); dialog.dismiss(); if (onCanceled != null) onCanceled.run();
                    }
                });
            }

            // Shared by the unlock button, the keyboard action and the four-digit auto-check, so
            // all three apply the same rule.
            final Runnable doValidate = new Runnable() {
                @Override public void run() {
                    if (etPin == null) return;
                    String pin = etPin.getText().toString().trim();
                    if (verifyPin(activity, pin)) {
                        // The keyboard is hidden before dismissing so it does not stay on screen
                        // over the next activity.
                        hideKeyboard(activity, etPin); dialog.dismiss(); if (onAllowed != null) onAllowed.run();
                    } else {
                        if (tvError != null) { tvError.setText("PIN incorrecto"); tvError.setVisibility(View.VISIBLE); }
                        // Clearing the field after a wrong PIN lets the user retype at once; on
                        // phones the watcher then sees length 0 and does not validate again.
                        etPin.setText("");
                    }
                }
            };
            if (btnUnlock != null) {
                // Buttons take focus only on TV, where D-pad navigation needs them; on a phone
                // they stay clickable but do not steal focus from the PIN field.
                btnUnlock.setFocusable(tv);
                btnUnlock.setFocusableInTouchMode(tv);
                btnUnlock.setClickable(true);
                btnUnlock.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { doValidate.run(); } });
            }

            if (etPin != null) {
                etPin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                        // Handles the soft keyboard's Done and Go actions and a hardware Enter
                        // key-down, so a remote's OK and a phone keyboard both submit.
                        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO
                                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                            doValidate.run(); return true;
                        }
                        return false;
                    }
                });
                // On phones the PIN is checked as soon as four characters are typed; on TV the
                // user must press unlock or Enter.
                if (!tv) {
                    etPin.addTextChangedListener(new TextWatcher() {
                        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                        @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
                        @Override public void afterTextChanged(Editable s) { if (s != null && s.length() == 4) doValidate.run(); }
                    });
                }
            }

            // Covers back-press and touch-outside cancels, which go through cancel rather than the
            // cancel button.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialogInterface) { hideKeyboard(activity, etPin); if (onCanceled != null) onCanceled.run(); }
            });

            dialog.show();
        } catch (Throwable e) {
            e.printStackTrace();
            // If building or showing the dialog fails, the caller is told it was cancelled, so it
            // never waits on a dialog that does not exist.
            if (onCanceled != null) onCanceled.run();
        }
    }

    private static void hideKeyboard(Activity activity, View preferredView) {
        if (activity == null) return;
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null) return;
            View token = preferredView != null ? preferredView : activity.getCurrentFocus();
            if (token != null) imm.hideSoftInputFromWindow(token.getWindowToken(), 0);
        } catch (Throwable ignored) {}
    }

    /**
     * The state is read once before the dialog opens, and the success action sets the opposite of
     * that saved value, so a correct PIN flips the setting exactly once.
     */
    public static void promptToggle(final Activity activity, final Runnable onToggled) {
        if (activity == null) return;
        final boolean current = isParentalEnabled(activity);
        showPinDialog(activity,
                current ? "Desactivar Control Parental" : "Activar Control Parental",
                "Ingresa tu PIN actual",
                new Runnable() {
                    @Override
                    public void run() {
                        setParentalEnabled(activity, !current);
                        Toast.makeText(activity, !current ? "Control parental activado" : "Control parental desactivado", Toast.LENGTH_SHORT).show();
                        if (onToggled != null) onToggled.run();
                    }
                },
                null);
    }

    /**
     * Two steps: the current PIN is verified first, and only then is the dialog for the new PIN
     * opened.
     */
    public static void promptChangePin(final Activity activity, final Runnable onSaved) {
        if (activity == null) return;
        showPinDialog(activity, "Cambiar PIN", "Ingresa tu PIN actual", new Runnable() {
            @Override public void run() { showNewPinDialog(activity, onSaved); }
        }, null);
    }

    /**
     * Uses the same layouts as showPinDialog, with the unlock button used as save; it has no
     * auto-submit watcher, so a new PIN is saved only by the button or a keyboard action.
     */
    public static void showNewPinDialog(final Activity activity, final Runnable onSaved) {
        if (activity == null || activity.isFinishing()) return;
        try {
            final boolean tv = isTvMode(activity);
            int layout = tv ? R.layout.dialog_pin_425_tv : R.layout.dialog_pin;
            View v = LayoutInflater.from(activity).inflate(layout, null);
            AlertDialog.Builder b = new AlertDialog.Builder(activity, R.style.AlertDialogBase);
            b.setView(v);
            b.setCancelable(true);
            final AlertDialog dialog = b.create();
            if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            TextView tvTitle = v.findViewById(tv ? R.id.tvPinDialogTitle : R.id.tvTitle);
            final EditText etPin = v.findViewById(tv ? R.id.etPinInput : R.id.etPin);
            if (etPin != null) {
                etPin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                etPin.setTransformationMethod(PasswordTransformationMethod.getInstance());
                etPin.setText("");
                etPin.setHint("••••");
                etPin.setSaveEnabled(false);
                etPin.setFreezesText(false);
            }
            final TextView tvError = v.findViewById(tv ? R.id.tvPinError : R.id.tvError);
            View btnCancel = v.findViewById(tv ? R.id.btnPinCancel : R.id.btnCancel);
            View btnSave = v.findViewById(tv ? R.id.btnPinUnlock : R.id.btnUnlock);

            if (tvTitle != null) tvTitle.setText("Nuevo PIN (4 dígitos)");
            if (tvError != null) tvError.setVisibility(View.INVISIBLE);

            if (btnCancel != null) {
                // Only on phones are the buttons made non-focusable; on TV their focus stays as
                // the layout defines it.
                if (!tv) { btnCancel.setFocusable(false); btnCancel.setFocusableInTouchMode(false); btnCancel.setClickable(true); }
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    // Cancelling here only dismisses; onSaved is not called, so callers learn of a
                    // save only through that callback.
                    @Override public void onClick(View view) { hideKeyboard(activity, etPin); dialog.dismiss(); }
                });
            }

            final Runnable doSaveNewPin = new Runnable() {
                @Override public void run() {
                    if (etPin == null) return;
                    String pin = etPin.getText().toString().trim();
                    // A new PIN must be exactly four characters after trimming; any other length
                    // shows the error and keeps the dialog open. The dialog title speaks of
                    // digits, but that is enforced only by the numeric input type.
                    if (pin.length() == 4) {
                        // Saved through setPin, so the next verifyPin call checks against the new
                        // value.
                        setPin(activity, pin);
                        hideKeyboard(activity, etPin);
                        dialog.dismiss();
                        Toast.makeText(activity, "PIN parental actualizado", Toast.LENGTH_SHORT).show();
                        if (onSaved != null) onSaved.run();
                    } else {
                        if (tvError != null) { tvError.setText("Debe tener 4 dígitos"); tvError.setVisibility(View.VISIBLE); }
                    }
                }
            };
            if (btnSave != null) {
                if (!tv) { btnSave.setFocusable(false); btnSave.setFocusableInTouchMode(false); btnSave.setClickable(true); }
                btnSave.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { doSaveNewPin.run(); } });
            }
            if (etPin != null) {
                etPin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                        // Same Done, Go and Enter handling as the unlock dialog.
                        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO
                                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                            doSaveNewPin.run(); return true;
                        }
                        return false;
                    }
                });
            }
            dialog.show();
        } catch (Throwable e) { e.printStackTrace(); }
    }

    /**
     * Delegates to LiveStateGuard with a context.
     */
    public static boolean isAdult(Context context, String categoryId, String categoryName) {
        return LiveStateGuard.isAdult(context, categoryId, categoryName);
    }

    /* ===================== LISTAS Y CARPETAS ===================== */

    public static boolean isAdultCategory(Context context, XtreamCategory category) {
        // Delegates to LiveStateGuard.isAdultItem, the same test the other category checks use.
        return LiveStateGuard.isAdultItem(context, category);
    }

    /**
     * Text test shared with registerCategory; the matching rules live in LiveStateGuard.
     */
    public static boolean isAdultText(String value) {
        return LiveStateGuard.isAdultText(value);
    }

    /**
     * Dialog click handler that, on the positive button, opens the profile screen matching the
     * player type and clears activities above it; the current activity is finished whichever
     * button was pressed.
     */
    private static final class Click implements DialogInterface.OnClickListener {
        private final Activity activity;
        Click(Activity activity) { this.activity = activity; }
        @Override public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                Intent intent = new Intent(activity, activity instanceof TvPlayerActivity ? TvProfilesActivity.class : ProfilesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
            }
            activity.finish();
        }
    }
}
