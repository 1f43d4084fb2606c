/*
 * Runs File.delete on an AsyncTask background thread and passes its boolean result to the callback
 * on the main thread.
 */
package com.GalreNia;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean fileDeleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override protected Boolean doInBackground(String... paths) {
        // Only the first path is used; the result is false when the file is missing or cannot be
        // deleted.
        return new File(paths[0]).delete();
    }

    @Override protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}
