/*
 * Deletes one file on an AsyncTask background thread and hands the outcome to a listener in
 * onPostExecute.
 */
package com.Fenvovex.djterpesona.remixtiktok;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute on a background thread, and reports on the main
 * thread whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteResultListener
    {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is used. File.delete returns false when the file is missing or
        // cannot be deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        // The Boolean from doInBackground is unboxed here for the listener.
        listener.onResult(success);
    }
}
