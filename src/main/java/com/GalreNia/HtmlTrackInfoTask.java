/*
 * Fetches a live stream's status page from the stream's own host and port and turns it into a
 * LoadResult. doInBackground does the network work and records the stream URI and an error code in
 * fields. onPostExecute then reads those fields to report to the listener, so both must run on the
 * same instance in that order. Every failure gives a null result together with one of the ERROR_
 * codes.
 */
package com.GalreNia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page, /7.html on the stream's host and port: one line of
 * current listeners, status, peak, maximum and unique listeners, bitrate and song title.
 */
public class HtmlTrackInfoTask extends TrackInfoTask<String, LoadResult> {

    /**
     * A failed lookup reports onError with the stream URI, then onLoaded(null).
     */
    public interface TrackLoadListener {
        void onLoaded(LoadResult result);

        default void onError(String url, int code) {
        }
    }

    /** The server has no status page. */
    public static final int ERROR_NO_PAGE = -1;
    /** The page could not be fetched; a later try may work. */
    public static final int ERROR_FETCH = -2;
    /** The page does not hold the status line. */
    public static final int ERROR_FORMAT = -3;

    private final TrackLoadListener listener;
    /**
     * Both are set by doInBackground and read by onPostExecute; error is set on every path that
     * returns null.
     */
    private String uri;
    private int error;

    public HtmlTrackInfoTask(TrackLoadListener listener) {
        this.listener = listener;
    }

    @Override protected LoadResult doInBackground(String... uris) {
        uri = uris[0];
        HttpURLConnection page = null;
        try {
            URL stream = new URL(uri);
            page = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            page.setConnectTimeout(10000);
            page.setReadTimeout(10000);
            // SHOUTcast servers send the status page only to browsers.
            page.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (page.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_NO_PAGE;
                return null;
            }
            InputStream in = page.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
            } finally {
                in.close();
            }
            // Tags are stripped before splitting, and the limit of 7 keeps any commas in the
            // title: "<body>12,1,40,100,30,128,Artist, Song</body>" gives six numbers and the
            // title "Artist, Song".
            String[] fields = bytes.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
            if (fields.length < 7) {
                error = ERROR_FORMAT;
                return null;
            }
            return new LoadResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException ex) {
            error = ERROR_FORMAT;
        } catch (IOException ex) {
            error = ERROR_FETCH;
        } finally {
            // Runs on every path, including the early returns.
            if (page != null) page.disconnect();
        }
        return null;
    }

    @Override protected void onPostExecute(LoadResult result) {
        if (result == null) listener.onError(uri, error);
        listener.onLoaded(result);
    }
}
