package com.calteno;

import android.content.pm.PackageManager;

import java.util.concurrent.Callable;

import org.json.JSONException;

/**
 * Callback for BackgroundLoader. The background result is stored in result before call() runs on
 * the UI thread. By default it does nothing.
 */
public class ResultCallable implements Callable {

    public Object result = null;

    public Void call() throws PackageManager.NameNotFoundException, JSONException {
        return null;
    }
}
