/*
 * Static helpers that connect parental-control UI to ParentalGuard. The root-view overload of
 * setupParentalRows looks up the toggle row, change-PIN row and status label by id, then delegates
 * to the overload that takes the views. That overload shows the current status and sets the click
 * listeners. The category click methods ask ParentalGuard to check access and pass it a runnable
 * that opens the category on MainActivity. The runnable is run only if ParentalGuard decides to
 * run it. Errors are printed to the stack trace rather than thrown, so a bad layout or failed open
 * does not crash the caller.
 */
package com.dorvera.tv.ui.home;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.dorvera.tv.R;
import com.dorvera.tv.data.local.MovieCategoryEntity;
import com.dorvera.tv.data.local.SeriesCategoryEntity;
import com.dorvera.tv.utils.ParentalGuard;

public final class ParentalMobileHelper {
    /**
     * Private constructor: the class holds only static methods and is never instantiated.
     */
    private ParentalMobileHelper() {}

    /**
     * Busca las filas por ID en la vista raíz; si algo falla no rompe el flujo.
     */
    public static void setupParentalRows(final Activity activity, View root) {
        if (activity == null || root == null) return;
        try {
            View btnToggle = root.findViewById(R.id.row_parental_toggle);
            View btnChangePin = root.findViewById(R.id.row_parental_change_pin);
            // A missing id gives null, which the next overload tolerates; an id bound to a
            // non-TextView throws ClassCastException, which the catch below absorbs, so nothing is
            // bound.
            TextView tvParentalStatus = (TextView) root.findViewById(R.id.tv_parental_status);
            setupParentalRows(activity, btnToggle, btnChangePin, tvParentalStatus);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Admite nulls y hace guardas para no romper en layouts sin esos elementos.
     */
    public static void setupParentalRows(final Activity activity,
                                         View rowToggle,
                                         View rowChangePin,
                                         TextView statusView) {
        if (activity == null) return;
        try {
            // Writes the status before any listener exists, so the label already reflects the
            // stored setting when the screen opens.
            updateStatus(activity, statusView);

            if (rowToggle != null) {
                rowToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ParentalGuard receives a runnable that re-reads the enabled flag into
                        // statusView; when, or whether, it runs is up to ParentalGuard.
                        ParentalGuard.promptToggle(activity, new UpdateStatusRunnable(activity, statusView));
                    }
                });
            }

            if (rowChangePin != null) {
                rowChangePin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The callback is null because changing the PIN does not change the
                        // enabled/disabled label.
                        ParentalGuard.promptChangePin(activity, null);
                    }
                });
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Reads ParentalGuard.isParentalEnabled and shows "Activado" or "Desactivado"; a null activity
     * or label makes it a no-op, and a failing read leaves the old text.
     */
    public static void updateStatus(Activity activity, TextView tv) {
        if (activity == null || tv == null) return;
        try {
            boolean on = ParentalGuard.isParentalEnabled(activity);
            tv.setText(on ? "Activado" : "Desactivado");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /** Al clicar una categoría de películas: verifica el acceso parental y la abre. */
    public static void onMovieCategoryClicked(MainActivity activity, MovieCategoryEntity cat) {
        if (activity == null || cat == null) return;
        // The category is not opened here; opening is deferred to the runnable so ParentalGuard
        // can block it.
        ParentalGuard.checkMovieCategoryAccess(activity, cat, new OpenMovieCategoryRunnable(activity, cat));
    }

    /** Al clicar una categoría de series: verifica el acceso parental y la abre. */
    public static void onSeriesCategoryClicked(MainActivity activity, SeriesCategoryEntity cat) {
        if (activity == null || cat == null) return;
        // Same access check as for movies, using the series-specific ParentalGuard check and
        // opener.
        ParentalGuard.checkSeriesCategoryAccess(activity, cat, new OpenSeriesCategoryRunnable(activity, cat));
    }

    /* ======= Runnables y listeners internos ======= */

    private static class UpdateStatusRunnable implements Runnable {
        /**
         * Holds the activity and label captured at click time, so the deferred refresh updates
         * that same label.
         */
        private final Activity activity;
        private final TextView tvStatus;

        public UpdateStatusRunnable(Activity activity, TextView tvStatus) {
            this.activity = activity;
            this.tvStatus = tvStatus;
        }

        @Override
        public void run() {
            updateStatus(activity, tvStatus);
        }
    }

    /**
     * Catches any Throwable from openMovieCategoryDetailDirect, so a failed open is printed
     * instead of propagating back into ParentalGuard's callback.
     */
    private static class OpenMovieCategoryRunnable implements Runnable {
        private final MainActivity activity;
        private final MovieCategoryEntity cat;

        public OpenMovieCategoryRunnable(MainActivity activity, MovieCategoryEntity cat) {
            this.activity = activity;
            this.cat = cat;
        }

        @Override
        public void run() {
            try {
                activity.openMovieCategoryDetailDirect(cat);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Series counterpart of OpenMovieCategoryRunnable, with the same catch-and-print handling
     * around openSeriesCategoryDetailDirect.
     */
    private static class OpenSeriesCategoryRunnable implements Runnable {
        private final MainActivity activity;
        private final SeriesCategoryEntity cat;

        public OpenSeriesCategoryRunnable(MainActivity activity, SeriesCategoryEntity cat) {
            this.activity = activity;
            this.cat = cat;
        }

        @Override
        public void run() {
            try {
                activity.openSeriesCategoryDetailDirect(cat);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Named form of the toggle click: prompts through ParentalGuard and passes a RefreshRunnable
     * that re-reads the status label.
     */
    private static class ToggleClickListener implements View.OnClickListener {
        private final Activity activity;
        private final TextView tvStatus;

        public ToggleClickListener(Activity activity, TextView tvStatus) {
            this.activity = activity;
            this.tvStatus = tvStatus;
        }

        @Override
        public void onClick(View v) {
            ParentalGuard.promptToggle(activity, new RefreshRunnable(activity, tvStatus));
        }
    }

    /**
     * Named form of the change-PIN click, also with no callback afterwards.
     */
    private static class ChangePinClickListener implements View.OnClickListener {
        private final Activity activity;

        public ChangePinClickListener(Activity activity) {
            this.activity = activity;
        }
        @Override public void onClick(View v) {
            ParentalGuard.promptChangePin(activity, null);
        }
    }

    /**
     * Same refresh as UpdateStatusRunnable: it calls updateStatus with the captured activity and
     * label.
     */
    private static class RefreshRunnable implements Runnable {
        private final Activity activity;
        private final TextView tvStatus;
        public RefreshRunnable(Activity activity, TextView tvStatus) {
            this.activity = activity;
            this.tvStatus = tvStatus;
        }
        @Override public void run() { updateStatus(activity, tvStatus); }
    }
}
