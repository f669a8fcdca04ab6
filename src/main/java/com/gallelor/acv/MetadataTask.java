package com.gallelor.acv;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page, "7.html" beside the stream's URL. The
 * page holds one line: current listeners, status, peak listeners, most listeners, unique listeners,
 * bitrate and song title (which may itself hold commas).
 */
public class MetadataTask extends TrackInfoTask<String, Track> {

    static final int ERROR_UNPARSEABLE = -1;
    static final int ERROR_REFUSED = -3;
    private static final int TIMEOUT_MILLIS = 20000;

    public interface TrackCallback {
        /** The stream's status, or Track.empty() when there is none. */
        void onTrackLoaded(Track track);

        /**
         * The server refused the status page (ERROR_REFUSED) or gave one that can't be parsed
         * (ERROR_UNPARSEABLE). The task then reports Track.empty().
         */
        default void onError(String url, int code) {
        }

        default void onTaskCancelled() {
        }
    }

    private final TrackCallback callback;
    private String url;
    private int error;

    public MetadataTask(TrackCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Track doInBackground(String... urls) {
        url = urls[0];
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "7.html").openConnection();
            // Stream servers send the stream itself to any client that isn't a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_REFUSED;
                    return null;
                }
                error = ERROR_UNPARSEABLE;
                return parse(Playlist.readAll(connection.getInputStream()));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // No answer: there is no status to show.
            return Track.empty();
        }
    }

    // The status of the page's line, or null when the page has none.
    private static Track parse(String page) {
        final String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            final Track track = new Track(fields[6]);
            track.currentListeners = Integer.parseInt(fields[0].trim());
            track.status = Integer.parseInt(fields[1].trim());
            track.peakListeners = Integer.parseInt(fields[2].trim());
            track.maxListeners = Integer.parseInt(fields[3].trim());
            track.uniqueListeners = Integer.parseInt(fields[4].trim());
            track.bitrate = Integer.parseInt(fields[5].trim());
            return track;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Track track) {
        if (track == null) {
            callback.onError(url, error);
            track = Track.empty();
        }
        callback.onTrackLoaded(track);
    }

    @Override
    protected void onCancelled() {
        callback.onTaskCancelled();
    }
}
