/*
 * Downloads one URI to one file at a time on the IntentService worker thread. Progress and outcome
 * go out as local broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR.
 * onStartCommand runs on the main thread before an intent is queued, so a CANCEL marks its URI in
 * a shared set and disconnects the live connection if that URI is downloading. The worker checks
 * the set before it starts, after the copy loop and when an IOException occurs.
 */
package com.GalreNia;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a URI to a file, one request at a time on the worker thread, and reports each step
 * as a local broadcast. CANCEL is handled on the main thread, so it reaches a download that is
 * running or still queued.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.GalreNia.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.GalreNia.FileDownloader.broadcast.";

    private static final String EXTRA_FROM_URI = "com.GalreNia.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.GalreNia.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.GalreNia.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.GalreNia.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.GalreNia.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.GalreNia.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.GalreNia.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = "com.GalreNia.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.GalreNia.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.GalreNia.extra.TOTAL_BYTES";

    /**
     * A concurrent set, since the main thread adds entries and the worker removes them. A mark
     * stays until a request for that URI is handled, so it cancels the next such request even if
     * it arrives later.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Volatile because the worker writes these fields and onStartCommand reads them on the main
     * thread.
     */
    private volatile String downloadingUri;
    private volatile HttpURLConnection connection;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                cancelled.add(uri);
                // Copied once so the null check and the disconnect act on the same connection even
                // if the worker clears the field in between.
                HttpURLConnection current = connection;
                // Disconnecting ends the running transfer. Whether the worker's read then stops or
                // fails, both the post-loop check and the catch see the mark and report CANCELLED.
                if (uri.equals(downloadingUri) && current != null) current.disconnect();
            }
        }
        // CANCEL intents are queued too; onHandleIntent discards them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        String path = intent.getStringExtra(EXTRA_TO_PATH);
        // remove consumes the mark, so one cancel affects one request.
        if (cancelled.remove(uri)) {
            broadcast("CANCELLED", intent, null);
            return;
        }
        downloadingUri = uri;
        broadcast("DOWNLOADING", intent, null);
        File file = new File(path);
        HttpURLConnection download = null;
        try {
            download = (HttpURLConnection) new URL(uri).openConnection();
            connection = download;
            // Ten-second limits; a stalled connect or read throws an IOException and is handled in
            // the catch.
            download.setConnectTimeout(10000);
            download.setReadTimeout(10000);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) download.setRequestProperty("Accept", accept);
            // Any status other than 200, such as 206 or 404, ends as ERROR with the code and URI,
            // and no file is written.
            if (download.getResponseCode() != HttpURLConnection.HTTP_OK) {
                broadcast("ERROR", intent, "HTTP " + download.getResponseCode() + ": " + uri);
                return;
            }
            // Parameters are dropped: "audio/mpeg; charset=x" becomes "audio/mpeg". String.valueOf
            // turns a missing content type into the text "null".
            String type = String.valueOf(download.getContentType()).split(";")[0].trim();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(type)) {
                broadcast("ERROR", intent, "Not audio (" + type + "): " + uri);
                return;
            }
            // getContentLength is -1 when the server gives no length; it is passed on unchanged as
            // the total.
            long total = download.getContentLength();
            InputStream in = download.getInputStream();
            // The file is opened only after the status and type checks pass, so a rejected
            // response never creates or truncates it.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                // One PROGRESS broadcast per read of up to 8192 bytes, carrying the running byte
                // count.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    Intent progress = new Intent().putExtra(EXTRA_PROGRESS_BYTES, done).putExtra(EXTRA_TOTAL_BYTES, total);
                    broadcast("PROGRESS", intent, progress);
                }
            } finally {
                // Both streams are closed whether the copy finishes or throws.
                out.close();
                in.close();
            }
            // A cancel that arrived during the copy discards the finished file instead of
            // reporting DOWNLOADED.
            if (cancelled.remove(uri)) {
                file.delete();
                broadcast("CANCELLED", intent, null);
            } else {
                broadcast("DOWNLOADED", intent, null);
            }
        } catch (IOException ex) {
            // Any IOException deletes the partial file; a pending cancel mark turns the error into
            // CANCELLED.
            file.delete();
            if (cancelled.remove(uri)) {
                broadcast("CANCELLED", intent, null);
            } else {
                broadcast("ERROR", intent, ex.getMessage());
            }
        } finally {
            if (download != null) download.disconnect();
            // Cleared so a later CANCEL cannot disconnect a connection that has already finished.
            connection = null;
            downloadingUri = null;
        }
    }

    /**
     * Every broadcast carries the request's URI, path, cache file name and autoplay extras. The
     * extra argument is either an error message or an intent with more extras.
     */
    private void broadcast(String event, Intent request, Object extra) {
        Intent intent = new Intent(BROADCAST_PREFIX + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copied for every event, so a receiver can match any broadcast to its request.
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        intent.putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable) request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        if (extra instanceof String) intent.putExtra(EXTRA_ERROR_MESSAGE, (String) extra);
        // A PROGRESS intent adds its byte counts this way.
        if (extra instanceof Intent) intent.putExtras((Intent) extra);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
