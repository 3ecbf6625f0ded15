/*
 * Only paths[0] is used, so execute needs at least one path, and the callback must not be null.
 */
package com.zenleren.classic_country_music_app;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports the outcome to its callback
 * on the main thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onComplete(boolean isDeleted);
    }

    private final Callback callback;

    public DeleteFileTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // File.delete gives false both when the file is missing and when removal fails, so the
        // callback cannot tell these cases apart.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean isDeleted) {
        callback.onComplete(isDeleted);
    }
}
