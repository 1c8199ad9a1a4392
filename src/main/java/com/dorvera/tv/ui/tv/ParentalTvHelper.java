/*
 * Connects the parental-control rows of a TV settings screen to ParentalGuard, and routes TV movie
 * and series category selections through ParentalGuard.checkTvCatAccess. The setup methods fill a
 * status label from ParentalGuard.isParentalEnabled and attach click listeners. The toggle
 * listener passes a refresh Runnable to ParentalGuard so the label can be updated afterwards. A
 * category selection is wrapped in a Runnable that calls the fragment's loadCategoryDirect, and
 * that Runnable is handed to the guard instead of being run here. Every public entry point returns
 * quietly when its required arguments are null.
 */
package com.dorvera.tv.ui.tv;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.leanback.widget.VerticalGridView;

import com.dorvera.tv.R;
import com.dorvera.tv.utils.ParentalGuard;

public final class ParentalTvHelper {

    private ParentalTvHelper() {
    }

    /**
     * Looks up the toggle button, change-PIN button and status label by their layout IDs under
     * root, then delegates to the four-argument overload. An ID that is absent gives null, which
     * the overload skips. A status view that is not a TextView makes the cast fail; that
     * ClassCastException is caught here and only printed.
     */
    public static void setupParentalRows(Activity activity, View root) {

        if (activity == null) {
            return;
        }

        if (root == null) {
            return;
        }

        try {

            View btnToggle;
            View btnChangePin;
            TextView tvStatus;

            btnToggle = root.findViewById(R.id.btnParentalToggleTv);
            btnChangePin = root.findViewById(R.id.btnParentalChangePinTv);
            tvStatus = (TextView) root.findViewById(R.id.tvParentalStatusTv);

            setupParentalRows(activity, btnToggle, btnChangePin, tvStatus);

        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Refreshes the status label first so it matches the stored setting before any click can
     * happen. Each listener keeps its own reference to the activity and label. A null button is
     * skipped, so a layout with only some of the rows still works.
     */
    public static void setupParentalRows(Activity activity,
                                         View btnToggle,
                                         View btnChangePin,
                                         TextView tvStatus) {

        if (activity == null) {
            return;
        }

        try {

            updateStatus(activity, tvStatus);

            if (btnToggle != null) {
                btnToggle.setOnClickListener(new ToggleClickListener(activity, tvStatus));
            }

            if (btnChangePin != null) {
                btnChangePin.setOnClickListener(new ChangePinClickListener(activity));
            }

        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Shows "Activado" when ParentalGuard reports parental control as enabled and "Desactivado"
     * otherwise. It reads the setting again on every call, so it can be run as a callback after
     * the setting changes. Any failure while reading or writing the label is printed and the label
     * keeps its old text.
     */
    public static void updateStatus(Activity activity, TextView tvStatus) {

        if (activity == null) {
            return;
        }

        if (tvStatus == null) {
            return;
        }

        try {

            boolean enabled;
            String text;

            enabled = ParentalGuard.isParentalEnabled(activity);
            text = enabled ? "Activado" : "Desactivado";

            tvStatus.setText(text);

        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Never loads the category itself. It packs the fragment, the selected item and the six views
     * into a Runnable that calls loadCategoryDirect, and passes that Runnable to checkTvCatAccess
     * together with the fragment's activity. Loading therefore happens only through what the guard
     * does with the callback.
     */
    public static void onMovieCategorySelected(TvMoviesClassicFragment fragment,
                                               TvCatItem item,
                                               TextView title,
                                               TextView count,
                                               EditText search,
                                               View welcome,
                                               VerticalGridView grid) {

        if (fragment == null) {
            return;
        }

        if (item == null) {
            return;
        }

        LoadMovieCategoryTvRunnable loadAction;

        loadAction = new LoadMovieCategoryTvRunnable(
                fragment,
                item,
                title,
                count,
                search,
                welcome,
                grid
        );

        ParentalGuard.checkTvCatAccess(fragment.getActivity(), item, loadAction);
    }

    /**
     * The series counterpart of onMovieCategorySelected, with the same null checks. The deferred
     * load targets TvSeriesClassicFragment.loadCategoryDirect and goes through the same
     * checkTvCatAccess callback.
     */
    public static void onSeriesCategorySelected(TvSeriesClassicFragment fragment,
                                                TvCatItem item,
                                                TextView title,
                                                TextView count,
                                                EditText search,
                                                View welcome,
                                                VerticalGridView grid) {

        if (fragment == null) {
            return;
        }

        if (item == null) {
            return;
        }

        LoadSeriesCategoryTvRunnable loadAction;

        loadAction = new LoadSeriesCategoryTvRunnable(
                fragment,
                item,
                title,
                count,
                search,
                welcome,
                grid
        );

        ParentalGuard.checkTvCatAccess(fragment.getActivity(), item, loadAction);
    }

    /**
     * Callback given to ParentalGuard.promptToggle; when run, it re-reads the parental setting
     * into the captured label through updateStatus.
     */
    private static class RefreshRunnable implements Runnable {

        private final Activity activity;
        private final TextView tvStatus;

        public RefreshRunnable(Activity activity, TextView tvStatus) {
            this.activity = activity;
            this.tvStatus = tvStatus;
        }

        @Override
        public void run() {
            updateStatus(activity, tvStatus);
        }
    }

    private static class ToggleClickListener implements View.OnClickListener {

        private final Activity activity;
        private final TextView tvStatus;

        public ToggleClickListener(Activity activity, TextView tvStatus) {
            this.activity = activity;
            this.tvStatus = tvStatus;
        }

        /**
         * A new RefreshRunnable is built on each click, so the label and activity captured at
         * setup are the ones refreshed after the prompt.
         */
        @Override
        public void onClick(View v) {

            RefreshRunnable refreshAction;

            refreshAction = new RefreshRunnable(activity, tvStatus);
            ParentalGuard.promptToggle(activity, refreshAction);
        }
    }

    private static class ChangePinClickListener implements View.OnClickListener {

        private final Activity activity;

        public ChangePinClickListener(Activity activity) {
            this.activity = activity;
        }

        /**
         * Opens the guard's change-PIN prompt with a null callback, because the PIN does not
         * appear in the status label and nothing here needs to run afterwards.
         */
        @Override
        public void onClick(View v) {
            ParentalGuard.promptChangePin(activity, null);
        }
    }

    /**
     * Same behaviour as RefreshRunnable: running it calls updateStatus on the captured activity
     * and label.
     */
    private static class UpdateStatusTvRunnable implements Runnable {

        private final Activity activity;
        private final TextView tvStatus;

        public UpdateStatusTvRunnable(Activity activity, TextView tvStatus) {
            this.activity = activity;
            this.tvStatus = tvStatus;
        }

        @Override
        public void run() {
            updateStatus(activity, tvStatus);
        }
    }

    private static class LoadMovieCategoryTvRunnable implements Runnable {

        private final TvMoviesClassicFragment fragment;
        private final TvCatItem item;
        private final TextView title;
        private final TextView count;
        private final EditText search;
        private final View welcome;
        private final VerticalGridView grid;

        public LoadMovieCategoryTvRunnable(TvMoviesClassicFragment fragment,
                                           TvCatItem item,
                                           TextView title,
                                           TextView count,
                                           EditText search,
                                           View welcome,
                                           VerticalGridView grid) {
            this.fragment = fragment;
            this.item = item;
            this.title = title;
            this.count = count;
            this.search = search;
            this.welcome = welcome;
            this.grid = grid;
        }

        /**
         * Catches any Throwable from loadCategoryDirect and prints it, so a failed load does not
         * propagate into the guard that invoked the callback.
         */
        @Override
        public void run() {
            try {
                fragment.loadCategoryDirect(item, title, count, search, welcome, grid);
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
        }
    }

    private static class LoadSeriesCategoryTvRunnable implements Runnable {

        private final TvSeriesClassicFragment fragment;
        private final TvCatItem item;
        private final TextView title;
        private final TextView count;
        private final EditText search;
        private final View welcome;
        private final VerticalGridView grid;

        public LoadSeriesCategoryTvRunnable(TvSeriesClassicFragment fragment,
                                            TvCatItem item,
                                            TextView title,
                                            TextView count,
                                            EditText search,
                                            View welcome,
                                            VerticalGridView grid) {
            this.fragment = fragment;
            this.item = item;
            this.title = title;
            this.count = count;
            this.search = search;
            this.welcome = welcome;
            this.grid = grid;
        }

        /**
         * Catches and prints any Throwable from the series fragment's load, in the same way as the
         * movie runnable.
         */
        @Override
        public void run() {
            try {
                fragment.loadCategoryDirect(item, title, count, search, welcome, grid);
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
        }
    }
}
