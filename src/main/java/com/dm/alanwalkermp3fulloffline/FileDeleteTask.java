package com.dm.alanwalkermp3fulloffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and tells the callback, on the main thread, whether
 * they are all gone. Null or empty paths are skipped.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean isOK);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean ok = true;
        if (paths != null) {
            for (String path : paths) {
                if (path == null || path.length() == 0) continue;
                File f = new File(path);
                if (f.exists() && !f.delete() && f.exists()) ok = false;
            }
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean isOK) {
        if (callback != null) callback.onResult(isOK != null && isOK);
    }
}
