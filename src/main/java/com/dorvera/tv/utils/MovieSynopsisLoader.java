package com.dorvera.tv.utils;

import android.content.Context;
import android.widget.TextView;

/**
 * Loads a movie synopsis from player_api get_vod_info on a background thread.
 */
public final class MovieSynopsisLoader {

    public static void load(Context context, int streamId, TextView target) {
        // Null arguments or a non-positive id do nothing. Each call starts a new thread with no
        // cancellation.
        if (context == null || target == null || streamId <= 0) return;
        Thread thread = new Thread(new MovieSynopsisFetch(context, streamId, target));
        thread.setName("movie-synopsis");
        thread.start();
    }
}
