package deen.app.mrschak.myhalalscanner.classes;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The AsyncTask pattern: onPreExecute on the main thread, doInBackground on a worker thread,
 * onProgressUpdate for each publishProgress and onPostExecute with the result back on the main
 * thread. Written in Java so that subclasses may override with either String or String?.
 */
public abstract class CoroutinesAsyncTask<Params, Progress, Result> {

    private static final ExecutorService WORKERS = Executors.newCachedThreadPool();
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    protected void onPreExecute() {
    }

    @SuppressWarnings("unchecked")
    protected abstract Result doInBackground(Params... params);

    @SuppressWarnings("unchecked")
    protected void onProgressUpdate(Progress... values) {
    }

    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final void publishProgress(final Progress... values) {
        mainThread.post(() -> onProgressUpdate(values));
    }

    @SafeVarargs
    public final void execute(final Params... params) {
        onPreExecute();
        WORKERS.execute(() -> {
            final Result result = doInBackground(params);
            mainThread.post(() -> onPostExecute(result));
        });
    }
}
