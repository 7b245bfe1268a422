package com.calteno;

import android.content.pm.PackageManager;

import java.util.concurrent.Callable;

import org.json.JSONException;

/**
 * Callback for BackgroundLoader. The background result is stored in result before call() runs on
 * the UI thread. By default call() hands it on, cast to T, as typedResult and runs compute(), which
 * does nothing.
 */
public class ResultCallable<T> implements Callable {

    public Object result = null;
    public T typedResult = null;

    @SuppressWarnings("unchecked")
    public Object call() throws PackageManager.NameNotFoundException, JSONException {
        typedResult = (T) result;
        return compute();
    }

    public Void compute() throws PackageManager.NameNotFoundException, JSONException {
        return null;
    }
}
