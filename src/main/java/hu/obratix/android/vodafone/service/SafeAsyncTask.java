package hu.obratix.android.vodafone.service;

import android.os.AsyncTask;
import android.util.Log;

/**
 * An AsyncTask whose background work may throw: the exception is kept and handed to onException
 * on the UI thread, a result to onSuccess.
 */
public abstract class SafeAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private Exception mException;

    protected abstract Result doWorkInBackground(Params... params) throws Exception;

    @Override
    protected Result doInBackground(Params... params) {
        try {
            return doWorkInBackground(params);
        } catch (Exception e) {
            mException = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        if (mException != null) {
            onException(mException);
        } else {
            onSuccess(result);
        }
    }

    protected void onSuccess(Result result) {
        Log.d("ucTask", "SafeAsyncTask/onSuccess: " + getClass().getSimpleName());
    }

    protected void onException(Exception e) {
        Log.d("ucTask", "SafeAsyncTask/onException: " + getClass().getSimpleName() + ": " + e, e);
    }
}
