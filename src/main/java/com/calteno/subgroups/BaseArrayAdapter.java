/*
 * Generic list adapter backed by a fixed array. Count and item lookup read the array directly,
 * while getView returns null and subclasses supply the rows, inflating them with the stored
 * activity. It keeps the activity, the array and the application instance, and it creates empty
 * timestamp and image-url maps and a 5000 ms cache time. The two maps are static, so each new
 * adapter replaces them with fresh empty ones that all adapters then share.
 */
package com.calteno.subgroups;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.calteno.application.CalteNoApp;

import java.util.HashMap;
import java.util.Map;

/**
 * BaseArrayAdapter for ListViews
 */
public class BaseArrayAdapter<T> extends BaseAdapter {

    protected Activity activity;
    protected T[] items;
    protected static Map<String, Long> timestamps;
    protected static Map<ImageView, String> imageUrls;
    protected CalteNoApp app;
    /**
     * 5000 ms is five seconds.
     */
    protected final long cacheTimeMillis = 5000;

    public BaseArrayAdapter(Activity activity, T[] items)
    {
        super();
        this.activity = activity;
        this.items = items;
        // This throws ClassCastException unless the running Application is a CalteNoApp.
        this.app = (CalteNoApp) activity.getApplication();
        this.timestamps = new HashMap<String, Long>();
        this.imageUrls = new HashMap<ImageView, String>();
    }

    @Override
    public int getCount()
    {
        return items.length;
    }

    @Override
    public Object getItem(int position)
    {
        // The position must lie in 0..length-1; otherwise ArrayIndexOutOfBoundsException is
        // thrown.
        return items[position];
    }

    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0, so row ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return null;
    }
}
