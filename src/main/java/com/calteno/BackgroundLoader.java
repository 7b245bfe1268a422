/*
 * Runs a Callable off the UI thread with AsyncTask and hands its return value to a ResultCallable
 * on the UI thread. onPreExecute counts the load and shows the title-bar loading view, and
 * onPostExecute uncounts it, hides the view when no loads remain, then stores the result in the
 * callback and calls it. The activity must already have its custom title bar from
 * AppState.setupTitleBar. The type parameter T is not used.
 */
package com.calteno;

import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.util.concurrent.Callable;

public class BackgroundLoader<T> extends AsyncTask<Object, Void, Object>
{
    ResultCallable callback;
    AppCompatActivity activity;

    public BackgroundLoader(AppCompatActivity activity, ResultCallable callback)
    {
        this.callback = callback;
        this.activity = activity;
    }

    /**
     * Only list[0] is run, and it must be a Callable. Any exception is turned into the string
     * "Android Error : " plus its message, so the callback then gets a String rather than the type
     * it expects.
     */
    protected Object runTask(Object... list) {
        Object result = null;

        try {
            result = ((Callable) list[0]).call();
        }
        catch (Exception e) {
            e.printStackTrace();
            result = "Android Error : " + e.getMessage();
        }

        return result;
    }

    @Override
    protected Object doInBackground(Object... list) {
        return runTask(list);
    }

    @Override
    protected void onPostExecute(Object result) {
        if (this.activity != null) {
            // hide the loading indicator once every running loader has finished
            AppState.loadingCount--;
            if (AppState.loadingCount == 0)
                this.activity.getSupportActionBar().getCustomView().findViewById(R.id.loadingTitleBar).setVisibility(View.GONE);
        }

        try {
            // Exceptions thrown by the callback, including failed casts of result, are printed
            // here and not passed on.
            if (callback != null) {
                callback.result = result;
                callback.call();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPreExecute() {
        if (this.activity != null) {
            AppState.loadingCount++;
            this.activity.getSupportActionBar().getCustomView().findViewById(R.id.loadingTitleBar).setVisibility(View.VISIBLE);
        }
    }
}
