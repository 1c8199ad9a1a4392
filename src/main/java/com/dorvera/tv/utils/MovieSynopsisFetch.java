/*
 * Fetches one movie's synopsis through the server's player_api get_vod_info action and shows it in
 * a TextView. run reads the server URL and credentials from SessionManager, builds a GET request
 * and reads the whole response. It then takes the first non-empty plot or description and posts a
 * MovieSynopsisApply to the view. Any failure is only logged.
 */
package com.dorvera.tv.utils;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONObject;

final class MovieSynopsisFetch implements Runnable {

    private final Context context;
    private final int streamId;
    private final TextView target;

    MovieSynopsisFetch(Context context, int streamId, TextView target) {
        // Keeps the application context, so a background task that outlives an activity does not
        // hold it.
        this.context = context.getApplicationContext();
        this.streamId = streamId;
        this.target = target;
    }

    @Override
    public void run() {
        try {
            SessionManager session = new SessionManager(context);
            String baseUrl = session.getServerUrl();
            String username = session.getUsername();
            String password = session.getStoredPassword();
            // Without a complete saved session, no request is made.
            if (baseUrl == null || username == null || password == null) return;

            // Strips one trailing slash so the path does not contain "//".
            if (baseUrl.endsWith("/")) {
                baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
            }
            String encodedUser = URLEncoder.encode(username, "UTF-8");
            String encodedPass = URLEncoder.encode(password, "UTF-8");
            String path = baseUrl + "/player_api.php?username=" + encodedUser
                    + "&password=" + encodedPass
                    + "&action=get_vod_info&vod_id=" + streamId;

            HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("GET");
            InputStream stream = connection.getInputStream();
            Scanner scanner = new Scanner(stream, "UTF-8");
            // The \A delimiter makes the whole stream a single token; an empty body yields "",
            // which JSONObject rejects, and the catch logs it.
            scanner.useDelimiter("\\A");
            String body = scanner.hasNext() ? scanner.next() : "";
            scanner.close();
            connection.disconnect();

            JSONObject root = new JSONObject(body);
            JSONObject info = root.optJSONObject("info");
            String synopsis = "";
            if (info != null) {
                // Lookup order is info.plot, info.description, movie_data.plot,
                // movie_data.description; optString gives "" for a missing key, so each empty
                // result falls through to the next.
                synopsis = info.optString("plot").trim();
                if (synopsis.isEmpty()) {
                    synopsis = info.optString("description").trim();
                }
            }
            if (synopsis.isEmpty()) {
                JSONObject movieData = root.optJSONObject("movie_data");
                if (movieData != null) {
                    synopsis = movieData.optString("plot").trim();
                    if (synopsis.isEmpty()) {
                        synopsis = movieData.optString("description").trim();
                    }
                }
            }
            // A JSON null read through optString comes back as the text "null", so it is skipped
            // like an empty value.
            if (synopsis.isEmpty() || "null".equalsIgnoreCase(synopsis)) return;

            // This code runs on a background thread; posting to the view makes setText run on its
            // UI thread.
            target.post(new MovieSynopsisApply(target, synopsis));
        } catch (Exception e) {
            // The exception message may contain the request URL with the credentials.
            Log.w("MovieSynopsis", "No se pudo cargar get_vod_info: " + e.getClass().getSimpleName());
        }
    }
}
