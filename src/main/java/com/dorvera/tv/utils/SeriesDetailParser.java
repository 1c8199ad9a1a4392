/*
 * Turns a series-detail JSON object into a SeriesDetail made of a sorted list of season numbers
 * and a map from each season number to its episodes. parseSeriesDetail reads "episodes" either as
 * an object keyed by season labels or as a flat array. It sends every episode object through
 * parseSingleEpisode and appends the results to per-season lists in a LinkedHashMap. The season
 * list is then built from that map's keys and sorted, and the optional "seasons" array is read
 * afterwards. Helpers fall back to defaults rather than throw; an episode that fails alone is
 * dropped, while a failure in the outer parse is logged and gives null.
 */
package com.dorvera.tv.utils;

import android.util.Log;

import com.dorvera.tv.data.api.SeriesDetail;
import com.dorvera.tv.ui.series.EpisodeItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has only static members and no mutable state, so nothing is kept between calls.
 */
public final class SeriesDetailParser {

    private static final String TAG = "SeriesDetailParser";

    /**
     * Callers must handle null both for a null root and for any Throwable caught below. A root
     * whose "episodes" is missing, or is neither an object nor an array, still yields a
     * SeriesDetail with an empty season list and an empty map.
     */
    public static SeriesDetail parseSeriesDetail(JSONObject root) {

        if (root == null) {
            return null;
        }

        try {

            // Insertion order follows the first time each season number is met, e.g. keys "2" then
            // "1" give map order 2, 1; only the separate seasons list is sorted.
            Map<Integer, List<EpisodeItem>>
                    episodesBySeason =
                    new LinkedHashMap<>();

            /*
             * ---------------------------------
             * FORMATO POR MAPA:
             *
             * "episodes": {
             *      "1": [...],
             *      "2": [...]
             * }
             */

            Object episodesRaw =
                    root.opt("episodes");

            // Each key is a season label reduced by extractSeasonNumber, so "3" and "Season 3"
            // both become 3 and their episodes merge into one list in key order. A label without
            // digits, such as "Specials", becomes 1.
            if (episodesRaw instanceof JSONObject) {

                JSONObject seasonsObject =
                        (JSONObject) episodesRaw;

                Iterator<String> keys =
                        seasonsObject.keys();

                while (keys.hasNext()) {

                    String seasonKey =
                            keys.next();

                    if (seasonKey == null) {
                        continue;
                    }

                    int seasonNumber =
                            extractSeasonNumber(
                                    seasonKey
                            );

                    Object episodeContainer =
                            seasonsObject.opt(
                                    seasonKey
                            );

                    // opt gives null only for a missing key. A JSON null value arrives as
                    // JSONObject.NULL, which parseEpisodeContainer turns into an empty list that
                    // the isEmpty check below drops.
                    if (episodeContainer == null) {
                        continue;
                    }

                    // The key's number is only a fallback inside parseSingleEpisode, but the list
                    // chosen below always uses the key's number. So an episode under "1" that
                    // declares "season": 2 is stored in season 1 while carrying season 2 itself.
                    List<EpisodeItem> episodes =
                            parseEpisodeContainer(
                                    episodeContainer,
                                    seasonNumber
                            );

                    // A season whose container yields no usable episodes gets no map entry, so it
                    // cannot appear in the season list built from the map keys.
                    if (!episodes.isEmpty()) {

                        List<EpisodeItem> targetList =
                                episodesBySeason.get(
                                        seasonNumber
                                );

                        if (targetList == null) {

                            targetList =
                                    new ArrayList<>();

                            episodesBySeason.put(
                                    seasonNumber,
                                    targetList
                            );
                        }

                        targetList.addAll(
                                episodes
                        );
                    }
                }

            }

            /*
             * ---------------------------------
             * FORMATO ARRAY:
             *
             * "episodes": [...]
             */

            else if (episodesRaw instanceof JSONArray) {

                JSONArray episodesArray =
                        (JSONArray) episodesRaw;

                for (
                        int i = 0;
                        i < episodesArray.length();
                        i++
                ) {

                    // optJSONObject returns null for entries that are not objects (numbers,
                    // strings, nested arrays), and those are skipped.
                    JSONObject episodeJson =
                            episodesArray.optJSONObject(i);

                    if (episodeJson == null) {
                        continue;
                    }

                    // The flat format has no outer season label, so 1 is passed as the fallback
                    // and the episode's own season fields decide the bucket, e.g.
                    // {"id":5,"season":3} lands in season 3 and {"id":6} in season 1.
                    EpisodeItem episode =
                            parseSingleEpisode(
                                    episodeJson,
                                    1
                            );

                    if (episode == null) {
                        continue;
                    }

                    int seasonNumber =
                            episode.getSeasonNum() > 0
                                    ? episode.getSeasonNum()
                                    : 1;

                    List<EpisodeItem> targetList =
                            episodesBySeason.get(
                                    seasonNumber
                            );

                    if (targetList == null) {

                        targetList =
                                new ArrayList<>();

                        episodesBySeason.put(
                                seasonNumber,
                                targetList
                        );
                    }

                    targetList.add(
                            episode
                    );
                }
            }

            /*
             * ---------------------------------
             * EXTRAER TEMPORADAS OFICIALES
             */

            List<Integer> seasons =
                    new ArrayList<>(
                            episodesBySeason.keySet()
                    );

            // Sorting makes the list ascend regardless of JSON key order, e.g. keys 3, 1, 2 give
            // [1, 2, 3].
            Collections.sort(
                    seasons
            );

            JSONArray seasonsArray =
                    root.optJSONArray(
                            "seasons"
                    );

            // An absent or empty "seasons" array is skipped entirely, and the list above stands as
            // built.
            if (seasonsArray != null
                    && seasonsArray.length() > 0) {

                for (
                        int index = 0;
                        index < seasonsArray.length();
                        index++
                ) {

                    Object rawSeason =
                            seasonsArray.opt(
                                    index
                            );

                    int seasonNumber = -1;

                    if (rawSeason instanceof JSONObject) {

                        JSONObject seasonJson =
                                (JSONObject) rawSeason;

                        // For object entries "season_number" is read first, with "season" only as
                        // its default, each through plain optInt. So {"season": 4} gives 4 and an
                        // entry with neither gives -1.
                        seasonNumber =
                                seasonJson.optInt(
                                        "season_number",
                                        seasonJson.optInt(
                                                "season",
                                                -1
                                        )
                                );

                    } else if (
                            rawSeason != null
                    ) {

                        // Bare values such as 2 or "Season 2" go through extractSeasonNumber as
                        // text. A JSON null entry becomes the text "null", which has no digits and
                        // yields 1.
                        seasonNumber =
                                extractSeasonNumber(
                                        String.valueOf(
                                                rawSeason
                                        )
                                );
                    }

                    // A listed number is added only if it is positive, is not already in the list
                    // and is present as a key in the episode map.
                    if (
                            seasonNumber > 0
                                    && !seasons.contains(
                                    seasonNumber
                            )
                                    && episodesBySeason.containsKey(
                                    seasonNumber
                            )
                    ) {

                        seasons.add(
                                seasonNumber
                        );
                    }
                }

                Collections.sort(
                        seasons
                );
            }

            if (
                    seasons.isEmpty()
                            && !episodesBySeason.isEmpty()
            ) {
                seasons.addAll(
                        episodesBySeason.keySet()
                );

                Collections.sort(
                        seasons
                );
            }

            // The map passed here is the same LinkedHashMap built above, whose keys are exactly
            // the numbers the season list was built from.
            return new SeriesDetail(
                    seasons,
                    episodesBySeason
            );

        } catch (Throwable t) {

            // Catching Throwable also covers Errors, so a failure anywhere in the parse is logged
            // with its stack trace and reported only as null.
            Log.e(
                    TAG,
                    "Unable to parse series detail",
                    t
            );

            return null;
        }
    }

    /**
     * Returns 1 for null or blank text. Returns the whole trimmed value when it parses as an int,
     * so "-3" gives -3 and "0" gives 0. Otherwise returns the int formed by all digits in the text
     * joined together: "Season 2" gives 2, but "S1E5" gives 15. Text with no digits, or a digit
     * string too long for an int, falls through to 1.
     */
    private static int extractSeasonNumber(
            String rawValue
    ) {

        if (
                rawValue == null
                        || rawValue.trim()
                                .isEmpty()
        ) {
            return 1;
        }

        try {

            return Integer.parseInt(
                    rawValue.trim()
            );

        } catch (Exception ignored) {
        }

        try {

            String digits =
                    rawValue.replaceAll(
                            "[^0-9]",
                            ""
                    );

            if (!digits.isEmpty()) {

                return Integer.parseInt(
                        digits
                );
            }

        } catch (Exception ignored) {
        }

        return 1;
    }

    /**
     * Null gives an empty list. Non-object entries and episodes that parseSingleEpisode rejects
     * are dropped, and the rest keep their array order.
     */
    private static List<EpisodeItem> parseEpisodeArray(
            JSONArray array,
            int seasonNumber
    ) {

        List<EpisodeItem> episodes =
                new ArrayList<>();

        if (array == null) {
            return episodes;
        }

        for (
                int i = 0;
                i < array.length();
                i++
        ) {

            JSONObject item =
                    array.optJSONObject(i);

            if (item == null) {
                continue;
            }

            EpisodeItem episode =
                    parseSingleEpisode(
                            item,
                            seasonNumber
                    );

            if (episode != null) {
                episodes.add(
                        episode
                );
            }
        }

        return episodes;
    }

    /**
     * Arrays go to parseEpisodeArray. An object is read as a map of episodes: its keys are ignored
     * and its values are parsed in key iteration order, with non-object values becoming null and
     * rejected by parseSingleEpisode. Any other value, including JSONObject.NULL or a string,
     * yields an empty list.
     */
    private static List<EpisodeItem> parseEpisodeContainer(
            Object container,
            int seasonNumber
    ) {

        if (container instanceof JSONArray) {
            return parseEpisodeArray(
                    (JSONArray) container,
                    seasonNumber
            );
        }

        List<EpisodeItem> episodes =
                new ArrayList<>();

        if (!(container instanceof JSONObject)) {
            return episodes;
        }

        JSONObject object =
                (JSONObject) container;

        Iterator<String> keys =
                object.keys();

        while (keys.hasNext()) {

            String key =
                    keys.next();

            JSONObject item =
                    object.optJSONObject(
                            key
                    );

            EpisodeItem episode =
                    parseSingleEpisode(
                            item,
                            seasonNumber
                    );

            if (episode != null) {
                episodes.add(
                        episode
                );
            }
        }

        return episodes;
    }

    /**
     * Adds the sizes of all lists in the map, treating a null list as zero, e.g. seasons of 8 and
     * 10 episodes give 18.
     */
    private static int countEpisodes(
            Map<Integer, List<EpisodeItem>> map
    ) {

        int total = 0;

        for (
                List<EpisodeItem> list
                : map.values()
        ) {

            if (list != null) {
                total += list.size();
            }
        }

        return total;
    }

    /**
     * Tries each name in order and returns the first value that yields an int. Numbers go through
     * intValue, which truncates (2.9 gives 2). Text is tried first as an int and then as a double
     * cast to int, so "7" gives 7 and "3.0" gives 3. Missing keys, JSON nulls, blank text and
     * unparseable text move on to the next name. A null source or names array returns defaultValue
     * at once. A usable 0 is returned, not skipped, so {"id":0,"stream_id":9} yields 0 for the
     * names "id", "stream_id".
     */
    private static int flexibleInt(
            JSONObject source,
            int defaultValue,
            String... names
    ) {

        if (
                source == null
                        || names == null
        ) {
            return defaultValue;
        }

        for (
                String name
                : names
        ) {

            Object value =
                    source.opt(
                            name
                    );

            if (
                    value == null
                            || value
                            == JSONObject.NULL
            ) {
                continue;
            }

            if (value
                    instanceof Number) {

                return ((Number) value)
                        .intValue();
            }

            String text =
                    String.valueOf(
                            value
                    ).trim();

            if (text.isEmpty()) {
                continue;
            }

            try {

                return Integer.parseInt(
                        text
                );

            } catch (
                    NumberFormatException ignored
            ) {
                // Continue.
            }

            try {

                return (int)
                        Double.parseDouble(
                                text
                        );

            } catch (
                    NumberFormatException ignored
            ) {
                // Continue.
            }
        }

        return defaultValue;
    }

    /**
     * Returns null for a null item, for an id of 0 (including when a zero "id" hides a later
     * "stream_id"), or for any Throwable, which is logged; callers drop null results.
     */
    private static EpisodeItem parseSingleEpisode(
            JSONObject item,
            int fallbackSeason
    ) {

        if (item == null) {
            return null;
        }

        try {

            int episodeId =
                    flexibleInt(
                            item,
                            0,
                            "id",
                            "episode_id",
                            "stream_id"
                    );

            if (episodeId == 0) {
                return null;
            }

            JSONObject info =
                    item.optJSONObject(
                            "info"
                    );

            /*
             * ---------------------------------
             * NUMERO EPISODIO
             */

            int episodeNumber =
                    flexibleInt(
                            item,
                            0,
                            "episode_num",
                            "episode"
                    );

            // Top-level fields win, and "info" is read only when they give nothing positive. The
            // number stays 0 when neither has one.
            if (
                    episodeNumber <= 0
            ) {

                episodeNumber =
                        flexibleInt(
                                info,
                                0,
                                "episode_num",
                                "episode"
                        );
            }

            /*
             * ---------------------------------
             * TEMPORADA
             */

            int seasonNumber =
                    flexibleInt(
                            item,
                            0,
                            "season",
                            "season_number"
                    );

            // Second step of the season chain, after the top-level "season"/"season_number": the
            // info object's "season_num", "season_number" and "season", with fallbackSeason as
            // their default. A missing or null info therefore already returns fallbackSeason here.
            if (
                    seasonNumber <= 0
            ) {

                seasonNumber =
                        flexibleInt(
                                info,
                                fallbackSeason,
                                "season_num",
                                "season_number",
                                "season"
                        );
            }

            // Reached only when the previous steps gave zero or less. Example: fallbackSeason 0
            // (from a "0" key) and {"season":"S2"}. flexibleInt cannot parse "S2" and returns 0,
            // the info step returns the fallback 0, and extractSeasonNumber("S2") gives 2.
            if (
                    seasonNumber <= 0
            ) {

                seasonNumber =
                        extractSeasonNumber(
                                item.optString(
                                        "season",
                                        item.optString(
                                                "season_number",
                                                ""
                                        )
                                )
                        );
            }

            // The result may still be zero or negative when fallbackSeason is; with fallback 1
            // from the flat-array path it always ends positive.
            if (
                    seasonNumber <= 0
            ) {
                seasonNumber =
                        fallbackSeason;
            }

            /*
             * ---------------------------------
             * TITULO
             */

            String title =
                    info != null
                            ? info.optString(
                            "name",
                            info.optString(
                                    "title",
                                    ""
                            )
                    )
                            : "";

            // Title order is: info "name" (info "title" is used only when "name" is absent), then
            // top-level "title" or "name", then "Episodio " plus the episode number. That gives
            // e.g. "Episodio 4", or "Episodio 0" when no number was found. Whitespace-only titles
            // count as missing at each step.
            if (
                    title == null
                            || title.trim()
                            .isEmpty()
            ) {

                title =
                        item.optString(
                                "title",
                                item.optString(
                                        "name",
                                        ""
                                )
                        );
            }

            if (
                    title == null
                            || title.trim()
                            .isEmpty()
            ) {

                title =
                        "Episodio "
                                + episodeNumber;
            }

            /*
             * ---------------------------------
             * DURACION
             */

            String duration =
                    info != null
                            ? info.optString(
                            "duration",
                            info.optString(
                                    "duration_secs",
                                    ""
                            )
                    )
                            : "";

            // Duration stays the text as given, with no unit conversion, and ends as "" when no
            // source has it.
            if (
                    duration == null
                            || duration.trim()
                            .isEmpty()
            ) {

                duration =
                        item.optString(
                                "duration",
                                ""
                        );
            }

            /*
             * ---------------------------------
             * PORTADA
             */

            String poster =
                    info != null
                            ? info.optString(
                            "movie_image",
                            null
                    )
                            : null;

            // optString with a null default leaves the poster null when no "movie_image" exists
            // anywhere, so EpisodeItem can receive null here.
            if (
                    poster == null
                            || poster.trim()
                            .isEmpty()
            ) {

                poster =
                        item.optString(
                                "movie_image",
                                null
                        );
            }

            /*
             * ---------------------------------
             * EXTENSION
             */

            String extension =
                    item.optString(
                            "container_extension",
                            "mp4"
                    );

            // Covers a key present with a blank value, which optString returns as is instead of
            // the "mp4" default.
            if (
                    extension == null
                            || extension.trim()
                            .isEmpty()
            ) {

                extension =
                        "mp4";
            }

            /*
             * ---------------------------------
             * CREAR EPISODIO
             */

            return new EpisodeItem(
                    episodeId,
                    episodeNumber,
                    seasonNumber,
                    title,
                    duration,
                    poster,
                    extension
            );

        } catch (Throwable t) {

            // The catch is per episode, so a bad entry is logged and skipped while its siblings
            // are still parsed.
            Log.e(
                    TAG,
                    "Unable to parse episode",
                    t
            );

            return null;
        }
    }
}
