package com.melsavik.helper;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Base of the app's background tasks, in the manner of AsyncTask but without parameters or
 * results. execute() runs onPreExecute on the calling thread, doInBackground on the task's own
 * worker thread, and then posts onPostExecute to the main thread. Each task owns a single-thread
 * executor: shutdown() lets work already submitted finish and refuses any new run, so callers
 * shut a task down right after execute and use it once.
 */
public abstract class AdditioAsyncTask {

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "AdditioAsyncTask");
            // A worker never keeps the process alive on its own.
            thread.setDaemon(true);
            return thread;
        }
    };

    private final ExecutorService executor = Executors.newSingleThreadExecutor(THREAD_FACTORY);

    /**
     * Runs on the thread that calls execute, before the background work starts.
     */
    public abstract void onPreExecute();

    /**
     * Runs on the task's worker thread.
     */
    public abstract void doInBackground();

    /**
     * Runs on the main thread once doInBackground has returned.
     */
    public abstract void onPostExecute();

    /**
     * Starts the task. A task that has been shut down cannot run again. An exception thrown by
     * doInBackground is rethrown on the main thread, as a failing AsyncTask would, and
     * onPostExecute is then skipped.
     */
    public void execute() {
        if (executor.isShutdown()) {
            throw new IllegalStateException("Cannot execute task: the task has been shut down");
        }

        final Handler mainHandler = new Handler(Looper.getMainLooper());

        onPreExecute();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    doInBackground();
                } catch (final RuntimeException | Error ex) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            throw new RuntimeException("An error occurred while executing doInBackground()", ex);
                        }
                    });
                    return;
                }

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute();
                    }
                });
            }
        });
    }

    /**
     * Shows progress from the background work: the first value becomes the dialog's message, set
     * on the main thread. A null dialog or no value changes nothing.
     */
    public void publishProgress(final ProgressDialog progressDialog, final String... values) {
        if (progressDialog == null || values == null || values.length == 0) {
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage(values[0]);
            }
        });
    }

    public boolean isShutdown() {
        return executor.isShutdown();
    }

    /**
     * Refuses further runs. Work already submitted, and the onPostExecute it posts, still happen.
     */
    public void shutdown() {
        executor.shutdown();
    }

}
