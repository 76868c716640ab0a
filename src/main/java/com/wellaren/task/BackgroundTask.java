/*
 * Wraps a new AsyncTask for each execute call, forwards its four callbacks to the subclass, and
 * tracks progress in status.
 */
package com.wellaren.task;

import android.os.AsyncTask;

/**
 * Work that runs off the main thread, one task after another in the order they were started,
 * with onPreExecute, onPostExecute and onCancelled on the main thread.
 */
public abstract class BackgroundTask {
    public enum TaskStatus {
        PENDING, RUNNING, FINISHED
    }

    /**
     * Volatile because execute's thread and the main thread both write it, and it is public to
     * read from any thread.
     */
    public volatile TaskStatus status = TaskStatus.PENDING;

    protected abstract void onPreExecute();

    protected abstract Object doInBackground();

    protected abstract void onPostExecute(Object result);

    protected abstract void onCancelled();

    public final void execute(Void... params) {
        // Set before the AsyncTask is queued, so a task still waiting its turn already reads
        // RUNNING.
        status = TaskStatus.RUNNING;
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected void onPreExecute() {
                BackgroundTask.this.onPreExecute();
            }

            @Override
            protected Object doInBackground(Void... voids) {
                return BackgroundTask.this.doInBackground();
            }

            @Override
            protected void onPostExecute(Object result) {
                BackgroundTask.this.onPostExecute(result);
                // Set after the subclass's callback, so status is FINISHED only once that callback
                // has returned.
                status = TaskStatus.FINISHED;
            }

            @Override
            protected void onCancelled() {
                BackgroundTask.this.onCancelled();
                status = TaskStatus.FINISHED;
            }
        }.execute(params);
    }
}
