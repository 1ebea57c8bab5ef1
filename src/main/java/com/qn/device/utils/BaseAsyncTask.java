/*
 * Runs a three-step task: onPreExecute runs immediately, doInBackground on a shared pool thread,
 * and onPostExecute on the main thread with that result. The same ref is handed to all three
 * steps.
 */
package com.qn.device.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A task that holds its owner as a reference: onPreExecute runs on the caller's thread,
 * doInBackground on a worker thread, and onPostExecute is posted to the main looper.
 */
public abstract class BaseAsyncTask<Params, Progress, Result, Ref> {
    /**
     * One pool shared by every task. It creates daemon threads on demand and reuses idle ones, so
     * running tasks never keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "qn-sdk-task");
        thread.setDaemon(true);
        return thread;
    });
    private final Ref ref;

    public BaseAsyncTask(Ref ref) {
        this.ref = ref;
    }

    protected abstract void onPreExecute(Ref ref);

    protected abstract Result doInBackground(Ref ref, Params... params);

    protected abstract void onPostExecute(Ref ref, Result result);

    @SafeVarargs
    public final void execute(Params... params) {
        // The result is posted to the main looper whichever thread called execute.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        onPreExecute(ref);
        EXECUTOR.execute(() -> {
            // If doInBackground throws, the pool thread's runnable ends there and onPostExecute is
            // never posted for that call.
            final Result result = doInBackground(ref, params);
            mainHandler.post(() -> onPostExecute(ref, result));
        });
    }
}
