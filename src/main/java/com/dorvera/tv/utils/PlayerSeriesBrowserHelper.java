/*
 * Keeps one series' episodes as a cached catalog, copies that catalog into a player launch Intent,
 * and on the player side opens a two-column season and episode picker that changes episode by
 * reflection on the hosting activity. rememberSeriesDetail has to run before enrichIntent:
 * enrichIntent reads the cached catalog and leaves the intent as it was when the catalog is
 * absent, empty or lacks the start episode. setup reads the episode extras back and rebuilds any
 * missing season or episode numbers by parsing the display names. It then makes a button open
 * showSeasonEpisodePanel, which fills the episode column through populateEpisodes for each chosen
 * season. A row click goes through selectEpisode, which writes the activity's episodeCurrent field
 * and invokes its navigateEpisode(int). setupMobileSeriesDetail stands apart: it sizes an episode
 * list and shows a play button that clicks the list's first child.
 */
package com.dorvera.tv.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvera.tv.data.api.SeriesDetail;
import com.dorvera.tv.ui.series.EpisodeItem;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PlayerSeriesBrowserHelper {
    /**
     * Group 1 holds the digits after "T" or "Temporada", which must start the string or follow
     * whitespace or a hyphen; in "Show - T2·E5" the " T2" matches and gives 2.
     */
    private static final Pattern SEASON_PATTERN = Pattern.compile("(?:^|\\s|-)T(?:emporada\\s*)?(\\d+)", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 holds the digits after "E" or "Episodio", which must start the string or follow a
     * middle dot, period, whitespace or hyphen; the "·E" form that enrichIntent writes into names
     * matches, so "Show - T2·E5" gives 5.
     */
    private static final Pattern EPISODE_PATTERN = Pattern.compile("(?:^|[·.\\s-])E(?:pisodio\\s*)?(\\d+)", Pattern.CASE_INSENSITIVE);

    /**
     * Replaced as a whole object on each successful rememberSeriesDetail and never changed in
     * place; volatile so enrichIntent, which takes no lock, sees a fully built catalog.
     */
    private static volatile Catalog cachedCatalog;

    private PlayerSeriesBrowserHelper() {}

    /**
     * Flattens every season's episodes into one list ordered by season number, then episode
     * number, and stores them as parallel arrays; synchronized so concurrent callers replace the
     * catalog one at a time.
     */
    public static synchronized void rememberSeriesDetail(SeriesDetail detail) {
        if (detail == null || detail.getEpisodesBySeason() == null) return;
        List<EpisodeItem> all = new ArrayList<>();
        List<Integer> seasons = new ArrayList<>(detail.getEpisodesBySeason().keySet());
        Collections.sort(seasons);
        for (Integer season : seasons) {
            List<EpisodeItem> episodes = detail.getEpisodesBySeason().get(season);
            if (episodes != null) all.addAll(episodes);
        }
        Collections.sort(all, new Comparator<EpisodeItem>() {
            @Override public int compare(EpisodeItem a, EpisodeItem b) {
                int season = Integer.compare(a.getSeasonNum(), b.getSeasonNum());
                return season == 0 ? Integer.compare(a.getEpisodeNum(), b.getEpisodeNum()) : season;
            }
        });
        // With no episodes the method returns before assigning, so the previous series' catalog
        // stays cached.
        if (all.isEmpty()) return;

        int[] ids = new int[all.size()];
        int[] seasonNums = new int[all.size()];
        int[] episodeNums = new int[all.size()];
        String[] titles = new String[all.size()];
        String[] exts = new String[all.size()];
        for (int i = 0; i < all.size(); i++) {
            EpisodeItem ep = all.get(i);
            ids[i] = ep.getEpisodeId();
            seasonNums[i] = ep.getSeasonNum();
            episodeNums[i] = ep.getEpisodeNum();
            titles[i] = ep.getTitle();
            // Blank or null container extensions become "mp4", so every slot in exts holds a
            // value.
            exts[i] = safeExt(ep.getContainerExtension());
        }
        cachedCatalog = new Catalog(ids, seasonNums, episodeNums, titles, exts);
    }

    /**
     * Adds the catalog as episode_* extras for the player, with episode_current set to the catalog
     * index of startEpisodeId; any content_name already on the intent supplies the series part of
     * each name.
     */
    public static void enrichIntent(Intent intent, int startEpisodeId) {
        if (intent == null) return;
        // Read once into a local so every array below comes from the same catalog even if
        // rememberSeriesDetail replaces it meanwhile.
        Catalog catalog = cachedCatalog;
        if (catalog == null || catalog.ids.length == 0) return;

        String contentName = intent.getStringExtra("content_name");
        // Drops everything from the first " - T<digits>" onward, so "Show - T1 E3" becomes "Show";
        // a name without that part stays whole, and a missing one becomes "Serie".
        String seriesName = contentName == null ? "Serie" : contentName.replaceFirst("\\s+-\\s+T\\d+.*$", "");
        String[] names = new String[catalog.ids.length];
        int current = -1;
        for (int i = 0; i < catalog.ids.length; i++) {
            // If an id appears twice, the last match wins.
            if (catalog.ids[i] == startEpisodeId) current = i;
            String title = catalog.titles[i];
            String suffix = title == null || title.trim().isEmpty() ? "" : " · " + title.trim();
            // For season 2, episode 5 and title "Pilot" this builds "Show - T2·E5 · Pilot"; the
            // "T…·E…" shape is what SEASON_PATTERN, EPISODE_PATTERN and the prefix strip in
            // populateEpisodes parse back.
            names[i] = seriesName + " - T" + catalog.seasons[i] + "·E" + catalog.episodes[i] + suffix;
        }
        // A start episode missing from the catalog belongs to another series: the caller's own
        // list stays.
        if (current < 0) return;

        // These keys must match the ones setup reads; the catalog's own arrays go into the extras.
        intent.putExtra("episode_ids", catalog.ids);
        intent.putExtra("episode_exts", catalog.extensions);
        intent.putExtra("episode_names", names);
        intent.putExtra("episode_seasons", catalog.seasons);
        intent.putExtra("episode_numbers", catalog.episodes);
        intent.putExtra("episode_current", current);
    }

    /**
     * When list is null the view is looked up by the resource name rvEpisodes; getIdentifier
     * returns 0 for a missing name, which is checked before findViewById.
     */
    public static void setupMobileSeriesDetail(Activity activity, ViewGroup list) {
        if (activity == null || activity.isFinishing()) return;
        if (list == null) {
            int listId = activity.getResources().getIdentifier("rvEpisodes", "id", activity.getPackageName());
            View found = listId == 0 ? null : activity.findViewById(listId);
            if (found instanceof ViewGroup) list = (ViewGroup) found;
        }
        if (list == null) return;

        ViewGroup.LayoutParams params = list.getLayoutParams();
        if (params != null) {
            // A fixed 360dp height lets the list scroll inside its parent, together with nested
            // scrolling; a list without layout params keeps its height.
            params.height = dp(activity, 360);
            list.setLayoutParams(params);
        }
        list.setNestedScrollingEnabled(true);
        list.requestLayout();

        int continueBtnId = activity.getResources().getIdentifier("btnSeriesContinue", "id", activity.getPackageName());
        int continueLabelId = activity.getResources().getIdentifier("tvSeriesContinueLabel", "id", activity.getPackageName());
        View continueBtn = continueBtnId == 0 ? null : activity.findViewById(continueBtnId);
        TextView continueLabel = continueLabelId == 0 ? null : (TextView) activity.findViewById(continueLabelId);
        // Nothing changes when the button is missing or already visible, so repeated calls do not
        // rebind its click handler or relabel it.
        if (continueBtn == null || continueBtn.getVisibility() == View.VISIBLE) return;

        if (continueLabel != null) continueLabel.setText("Reproducir");
        continueBtn.setVisibility(View.VISIBLE);
        continueBtn.setEnabled(true);
        final ViewGroup finalList = list;
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Clicks whatever child view sits at index 0 of the list; with no children yet, a
                // toast asks the user to pick an episode.
                View first = finalList.getChildCount() == 0 ? null : finalList.getChildAt(0);
                if (first != null) first.performClick();
                else Toast.makeText(activity, "Selecciona un capítulo para reproducir", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Runs only for content_type "series" with a non-empty episode_ids extra; episode_names and
     * episode_exts may be null and are passed on as they are.
     */
    public static void setup(final Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        final Intent intent = activity.getIntent();
        if (intent == null || !"series".equals(intent.getStringExtra("content_type"))) return;

        final int[] ids = intent.getIntArrayExtra("episode_ids");
        final String[] names = intent.getStringArrayExtra("episode_names");
        final String[] exts = intent.getStringArrayExtra("episode_exts");
        if (ids == null || ids.length == 0) return;

        // Each array is the extra itself when its length equals ids.length; otherwise numbers are
        // parsed from the names, so both arrays end up with one entry per id.
        final int[] seasons = normalizedNumbers(intent.getIntArrayExtra("episode_seasons"), names, ids.length, true);
        final int[] episodes = normalizedNumbers(intent.getIntArrayExtra("episode_numbers"), names, ids.length, false);

        // Activities whose class name contains ".ui.tv." use the TV button id; all others use
        // btnEpisodes.
        String buttonName = activity.getClass().getName().contains(".ui.tv.") ? "tvPlayerBtnEpisodeList" : "btnEpisodes";
        int btnId = activity.getResources().getIdentifier(buttonName, "id", activity.getPackageName());
        View button = btnId == 0 ? null : activity.findViewById(btnId);
        if (button == null) return;

        button.setVisibility(View.VISIBLE);
        button.setEnabled(true);
        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // episodeCurrent is read at click time, so the panel marks the episode playing now
                // rather than the one at setup; 0 is used if the field cannot be read.
                int current = readIntField(activity, "episodeCurrent", 0);
                showSeasonEpisodePanel(activity, ids, names, exts, seasons, episodes, current);
            }
        });
    }

    /**
     * Builds the whole panel in code: a header with a close action, a subtitle, a season column
     * and an episode column. Any exception while building or showing it ends in a toast instead of
     * propagating.
     */
    private static void showSeasonEpisodePanel(final Activity activity, final int[] ids, final String[] names, final String[] exts,
                                               final int[] seasons, final int[] episodes, final int current) {
        try {
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(dp(activity, 16), dp(activity, 18), dp(activity, 16), dp(activity, 12));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(Color.argb(238, 13, 15, 20));
            // Radii come in pairs for top-left, top-right, bottom-right and bottom-left, so only
            // the left corners are rounded, matching the panel's placement against the right edge
            // below.
            bg.setCornerRadii(new float[]{dp(activity, 14), dp(activity, 14), 0, 0, 0, 0, dp(activity, 14), dp(activity, 14)});
            root.setBackground(bg);

            LinearLayout header = new LinearLayout(activity);
            header.setOrientation(LinearLayout.HORIZONTAL);
            header.setGravity(Gravity.CENTER_VERTICAL);
            TextView title = new TextView(activity);
            title.setText("Temporadas y capítulos");
            title.setTextColor(Color.WHITE);
            title.setTextSize(21);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            title.setGravity(Gravity.START);
            header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView close = new TextView(activity);
            close.setText("CERRAR");
            close.setTextColor(Color.rgb(150, 180, 255));
            close.setTextSize(13);
            close.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            close.setGravity(Gravity.CENTER);
            close.setFocusable(true);
            close.setClickable(true);
            close.setPadding(dp(activity, 16), dp(activity, 10), dp(activity, 8), dp(activity, 10));
            header.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView sub = new TextView(activity);
            // The subtitle names the current episode only when current is a valid index into
            // names.
            String currentName = names != null && current >= 0 && current < names.length ? names[current] : null;
            sub.setText(currentName == null ? "Selecciona una temporada y un capítulo" : "Reproduciendo: " + currentName);
            sub.setTextColor(Color.rgb(125, 134, 153));
            sub.setTextSize(12);
            sub.setSingleLine(true);
            sub.setEllipsize(TextUtils.TruncateAt.END);
            sub.setPadding(0, dp(activity, 2), 0, dp(activity, 14));
            root.addView(sub, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout body = new LinearLayout(activity);
            body.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout leftColumn = new LinearLayout(activity);
            leftColumn.setOrientation(LinearLayout.VERTICAL);
            leftColumn.addView(panelHeading(activity, "TEMPORADAS"), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            final ListView seasonList = new ListView(activity);
            seasonList.setDivider(new ColorDrawable(Color.TRANSPARENT));
            seasonList.setDividerHeight(dp(activity, 4));
            seasonList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            seasonList.setSelector(new ColorDrawable(Color.argb(55, 37, 99, 235)));
            seasonList.setDrawSelectorOnTop(false);
            leftColumn.addView(seasonList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            body.addView(leftColumn, new LinearLayout.LayoutParams(dp(activity, 210), ViewGroup.LayoutParams.MATCH_PARENT));

            View divider = new View(activity);
            divider.setBackgroundColor(Color.argb(55, 255, 255, 255));
            LinearLayout.LayoutParams divParams = new LinearLayout.LayoutParams(dp(activity, 1), ViewGroup.LayoutParams.MATCH_PARENT);
            divParams.setMargins(dp(activity, 10), 0, dp(activity, 14), 0);
            body.addView(divider, divParams);

            LinearLayout rightColumn = new LinearLayout(activity);
            rightColumn.setOrientation(LinearLayout.VERTICAL);
            rightColumn.addView(panelHeading(activity, "CAPÍTULOS"), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            final ListView episodeList = new ListView(activity);
            episodeList.setDivider(new ColorDrawable(Color.argb(35, 255, 255, 255)));
            episodeList.setDividerHeight(1);
            episodeList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            episodeList.setSelector(new ColorDrawable(Color.argb(55, 37, 99, 235)));
            episodeList.setDrawSelectorOnTop(false);
            rightColumn.addView(episodeList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            body.addView(rightColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            root.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

            dialog.setContentView(root);
            close.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { dialog.dismiss(); } });

            final Set<Integer> seasonSet = new LinkedHashSet<>();
            // LinkedHashSet drops duplicate seasons but keeps the order of first appearance in the
            // arrays, which sets the order of the season rows.
            for (int s : seasons) seasonSet.add(s <= 0 ? 1 : s);
            // seasons is never empty here, because setup returns when ids is empty and
            // normalizedNumbers always returns one entry per id. seasonSet, currentSeason and
            // populateEpisodes all fold values of 0 or below into 1.
            final int currentSeason = current >= 0 && current < seasons.length ? Math.max(1, seasons[current]) : seasonSet.iterator().next();
            final List<Integer> seasonList_ = new ArrayList<>(seasonSet);
            final List<String> seasonLabels = new ArrayList<>();
            int selectedSeason = 0;
            for (int i = 0; i < seasonList_.size(); i++) {
                seasonLabels.add("Temporada " + seasonList_.get(i));
                // seasonList_.get(i) is unboxed for the == against the int currentSeason, so this
                // compares numbers, not Integer identity.
                if (seasonList_.get(i) == currentSeason) selectedSeason = i;
            }

            final PanelListAdapter seasonAdapter = new PanelListAdapter(activity, seasonLabels, selectedSeason, true);
            seasonList.setAdapter(seasonAdapter);
            seasonList.setSelection(selectedSeason);
            seasonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position < 0 || position >= seasonList_.size()) return;
                    seasonAdapter.setSelected(position);
                    // current is passed through unchanged, so the playing marker appears only when
                    // the user is viewing the season that holds it.
                    populateEpisodes(activity, dialog, episodeList, ids, names, exts, seasons, episodes, seasonList_.get(position), current);
                    episodeList.requestFocus();
                }
            });

            // The episode column is filled for the starting season before the dialog is shown.
            populateEpisodes(activity, dialog, episodeList, ids, names, exts, seasons, episodes, currentSeason, current);
            dialog.show();

            // Window settings are applied after show(); the width is 660dp for TV activities and
            // 620dp otherwise, capped at the screen width, so at density 2.0 a TV panel asks for
            // 1320 px.
            Window w = dialog.getWindow();
            if (w != null) {
                w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                w.setDimAmount(0.18f);
                w.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                DisplayMetrics dm = activity.getResources().getDisplayMetrics();
                int width = dp(activity, activity.getClass().getName().contains(".ui.tv.") ? 660 : 620);
                w.setLayout(Math.min(dm.widthPixels, width), ViewGroup.LayoutParams.MATCH_PARENT);
            }
            final ListView initialFocus = episodeList;
            // Posted so focus and the first-row selection happen after the dialog has been laid
            // out and the list has rows.
            initialFocus.post(new Runnable() { @Override public void run() {
                initialFocus.requestFocus();
                if (initialFocus.getSelectedItemPosition() < 0 && initialFocus.getCount() > 0) initialFocus.setSelection(0);
            }});
        } catch (Throwable t) {
            Toast.makeText(activity, "No se pudo abrir la lista de capítulos", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lists the episodes of one season and wires their clicks. indexes maps each list position
     * back to an index in the arrays; with seasons {1,1,2,2} and season 2, positions 0 and 1 map
     * to 2 and 3.
     */
    private static void populateEpisodes(final Activity activity, final Dialog dialog, final ListView episodeList,
                                         final int[] ids, final String[] names, final String[] exts,
                                         final int[] seasons, final int[] episodeNumbers, int season, final int current) {
        final List<Integer> indexes = new ArrayList<>();
        final List<String> labels = new ArrayList<>();
        int selectedPos = -1;
        for (int i = 0; i < ids.length; i++) {
            // Seasons of 0 or below count as season 1, matching how the season rows were built.
            if ((seasons[i] <= 0 ? 1 : seasons[i]) != season) continue;
            indexes.add(i);
            String name = names != null && i < names.length && names[i] != null
                    ? names[i]
                    : "Episodio " + episodeNumbers[i];
            // Strips everything up to "T<n>·E<m>" and its following separator, so "Show - T2·E5 ·
            // Pilot" shows as "E5  ·  Pilot"; a fallback name such as "Episodio 5" has no T-number
            // and stays whole.
            String display = "E" + episodeNumbers[i] + "  ·  " + name.replaceFirst("^.*?T\\d+[·.\\s-]*E\\d+\\s*[·-]?\\s*", "");
            if (i == current) {
                selectedPos = indexes.size() - 1;
                display = "▶  " + display + "    EN REPRODUCCIÓN";
            }
            labels.add(display);
        }
        PanelListAdapter adapter = new PanelListAdapter(activity, labels, selectedPos, false);
        episodeList.setAdapter(adapter);
        // When the playing episode is in another season, the selection starts at the first row.
        int pos = selectedPos >= 0 ? selectedPos : 0;
        if (!labels.isEmpty()) episodeList.setSelection(pos);
        final int selectedPosition = pos;
        // The selection is applied again after layout, since setSelection on a list that has not
        // been laid out yet may not stick.
        episodeList.post(new Runnable() { @Override public void run() {
            if (episodeList.getCount() > 0) episodeList.setSelection(selectedPosition);
        }});
        episodeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < 0 || position >= indexes.size()) return;
                int target = indexes.get(position);
                // The dialog closes before the switch, so a failed switch shows its toast over the
                // player.
                dialog.dismiss();
                selectEpisode(activity, target, current);
            }
        });
    }

    private static TextView panelHeading(Activity activity, String text) {
        TextView heading = new TextView(activity);
        heading.setText(text);
        heading.setTextColor(Color.rgb(100, 112, 135));
        heading.setTextSize(11);
        heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        heading.setPadding(dp(activity, 12), 0, dp(activity, 8), dp(activity, 10));
        return heading;
    }

    /**
     * Choosing the episode already playing only hides the controls; any other choice drives the
     * activity's own navigation.
     */
    private static void selectEpisode(Activity activity, int target, int current) {
        if (target == current) {
            scheduleHide(activity);
            return;
        }
        try {
            // Point the player just before the target, then let its own navigation step forward by one.
            Field field = findField(activity.getClass(), "episodeCurrent");
            field.setAccessible(true);
            // If a lookup or navigateEpisode throws after this write, the catch shows a toast and
            // episodeCurrent stays at target - 1.
            field.setInt(activity, target - 1);
            Method navigate = findMethod(activity.getClass(), "navigateEpisode", int.class);
            navigate.setAccessible(true);
            navigate.invoke(activity, 1);
            scheduleHide(activity);
        } catch (Throwable t) {
            Toast.makeText(activity, "No se pudo cambiar de capítulo", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tries each method name in turn and stops after the first one that is found and runs without
     * throwing; if none works, nothing happens.
     */
    private static void scheduleHide(Activity activity) {
        for (String name : new String[]{"scheduleHideControls", "autoHideControls"}) {
            try {
                Method method = findMethod(activity.getClass(), name);
                method.setAccessible(true);
                method.invoke(activity);
                return;
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Parallel arrays of equal length in which index i describes one episode, ordered by season
     * and then episode number.
     */
    private static final class Catalog {
        final int[] ids;
        final int[] seasons;
        final int[] episodes;
        final String[] titles;
        final String[] extensions;
        Catalog(int[] ids, int[] seasons, int[] episodes, String[] titles, String[] extensions) {
            this.ids = ids;
            this.seasons = seasons;
            this.episodes = episodes;
            this.titles = titles;
            this.extensions = extensions;
        }
    }

    /**
     * Renders each label as a styled single-line row and highlights the row at selected; a value
     * of -1 highlights none.
     */
    private static final class PanelListAdapter extends BaseAdapter {
        private final Activity activity;
        private final List<String> labels;
        private final boolean seasonRows;
        private int selected;

        PanelListAdapter(Activity activity, List<String> labels, int selected, boolean seasonRows) {
            this.activity = activity;
            this.labels = labels;
            this.selected = selected;
            this.seasonRows = seasonRows;
        }

        void setSelected(int selected) {
            this.selected = selected;
            // Redraws the rows so the highlight moves at once.
            notifyDataSetChanged();
        }

        @Override public int getCount() { return labels == null ? 0 : labels.size(); }
        @Override public Object getItem(int position) { return labels.get(position); }
        @Override public long getItemId(int position) { return position; }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled TextView keeps the look of its previous row, so every style, including
            // the background, is set again on each call.
            TextView text = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
            boolean active = position == selected;
            text.setText(labels.get(position));
            text.setTextColor(active ? Color.WHITE : Color.rgb(221, 221, 238));
            text.setTextSize(seasonRows ? 14 : 13);
            text.setTypeface(Typeface.DEFAULT, active ? Typeface.BOLD : Typeface.NORMAL);
            text.setGravity(Gravity.CENTER_VERTICAL);
            text.setSingleLine(true);
            text.setEllipsize(TextUtils.TruncateAt.END);
            // Rows stay unfocusable so the ListView keeps focus and item clicks, which focusable
            // children would take over.
            text.setFocusable(false);
            text.setMinHeight(dp(activity, seasonRows ? 48 : 56));
            text.setPadding(dp(activity, 14), dp(activity, 8), dp(activity, 12), dp(activity, 8));
            GradientDrawable background = new GradientDrawable();
            background.setColor(active ? Color.rgb(30, 37, 64) : Color.TRANSPARENT);
            background.setCornerRadius(dp(activity, 7));
            if (active) background.setStroke(dp(activity, 1), Color.rgb(37, 99, 235));
            text.setBackground(background);
            return text;
        }
    }

    /**
     * Returns values as they are when they match the expected count; otherwise it parses each
     * name, defaulting to season 1 or to episode i + 1. With no values and names {"Show - T2·E5",
     * null}, seasons become {2, 1} and episodes {5, 2}.
     */
    private static int[] normalizedNumbers(int[] values, String[] names, int expected, boolean season) {
        if (values != null && values.length == expected) return values;
        int[] out = new int[expected];
        Pattern pattern = season ? SEASON_PATTERN : EPISODE_PATTERN;
        for (int i = 0; i < expected; i++) {
            int fallback = season ? 1 : i + 1;
            out[i] = parseNumber(names != null && i < names.length ? names[i] : null, pattern, fallback);
        }
        return out;
    }

    private static int parseNumber(String name, Pattern pattern, int fallback) {
        if (name == null) return fallback;
        Matcher m = pattern.matcher(name);
        if (!m.find()) return fallback;
        // Digits too large for an int make parseInt throw, and the fallback is returned instead.
        try { return Integer.parseInt(m.group(1)); } catch (Throwable ignored) { return fallback; }
    }

    /**
     * getDeclaredField sees only the fields of a single class, so the search climbs the superclass
     * chain to reach fields declared in a base activity.
     */
    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        Class<?> current = type;
        while (current != null) {
            try { return current.getDeclaredField(name); }
            catch (NoSuchFieldException ignored) { current = current.getSuperclass(); }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Walks up the superclass chain the same way, matching the exact parameter types given.
     */
    private static Method findMethod(Class<?> type, String name, Class<?>... args) throws NoSuchMethodException {
        Class<?> current = type;
        while (current != null) {
            try { return current.getDeclaredMethod(name, args); }
            catch (NoSuchMethodException ignored) { current = current.getSuperclass(); }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Any failure, whether a missing field or a non-int type, gives the fallback instead of an
     * exception.
     */
    private static int readIntField(Object target, String name, int fallback) {
        try {
            Field field = findField(target.getClass(), name);
            field.setAccessible(true);
            return field.getInt(target);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Converts dp to pixels using the screen density and rounds; at density 2.0, 16dp becomes 32
     * px and 7dp becomes 14 px.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private static String safeExt(String ext) {
        return ext == null || ext.trim().isEmpty() ? "mp4" : ext;
    }
}
