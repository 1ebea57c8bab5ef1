package com.qn.device.utils;

/**
 * A task that runs doInBackground off the caller's thread, holding its owner as a reference.
 */
public abstract class BaseAsyncTask<Params, Progress, Result, Ref> {
    private final Ref ref;

    public BaseAsyncTask(Ref ref) {
        this.ref = ref;
    }

    protected abstract void onPreExecute(Ref ref);

    protected abstract Result doInBackground(Ref ref, Params... params);

    protected abstract void onPostExecute(Ref ref, Result result);

    @SafeVarargs
    public final void execute(Params... params) {
        // TODO issue 2
        onPreExecute(ref);
        onPostExecute(ref, doInBackground(ref, params));
    }
}
