/*
 * Keeps touch gestures on the map inside the map when it sits in a scrolling parent. On a press it
 * asks the parent to stop intercepting touch events, and on release it lets the parent intercept
 * again. Every event still goes on to MapView's own handling. The constructors only forward their
 * arguments to the matching MapView constructors.
 */
package com.calteno;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.MapView;

public class CalteNoMapView extends MapView
{
    public CalteNoMapView(Context context)
    {
        super(context);
    }

    public CalteNoMapView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CalteNoMapView(Context context, ResourceProxy resourceProxy)
    {
        super (context, resourceProxy);
    }

    public CalteNoMapView (Context context, ResourceProxy resourceProxy, MapTileProviderBase tileProvider)
    {
        super (context, resourceProxy, tileProvider);
    }

    public CalteNoMapView (Context context, ResourceProxy resourceProxy, MapTileProviderBase tileProvider, Handler aTileRequestCompleteHandler)
    {
        super (context, resourceProxy, tileProvider, aTileRequestCompleteHandler);
    }

    public CalteNoMapView (Context context, ResourceProxy resourceProxy, MapTileProviderBase tileProvider, Handler aTileRequestCompleteHandler, AttributeSet attrs)
    {
        super (context, resourceProxy, tileProvider, aTileRequestCompleteHandler, attrs);
    }

    @Override
    public boolean onTouchEvent (MotionEvent event)
    {
        // getAction is compared unmasked, so only the plain down and up values match these cases;
        // any other action leaves the parent's intercept setting as it was.
        switch (event.getAction ()) {
        case  MotionEvent.ACTION_DOWN:
            getParent ().requestDisallowInterceptTouchEvent (true); // disable parent scroll
            break;

        case  MotionEvent.ACTION_UP:
            getParent ().requestDisallowInterceptTouchEvent (false); // enable parent scroll
            break;
        }

        // The intercept setting is changed before delegating, and the value returned is whatever
        // MapView decides, so panning and zooming behave as they do in MapView.
        return super.onTouchEvent (event);
    }
}
