package com.calteno;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CalteNoMapView extends c.c.e.b_2
{
    public CalteNoMapView(Context context)
    {
        super(context);
    }

    public CalteNoMapView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CalteNoMapView(Context context, c.c.b_2 tileProvider)
    {
        super (context, tileProvider);
    }

    public CalteNoMapView (Context context, c.c.b_2 aTileSource, c.c.c.i tileProvider)
    {
        super (context, aTileSource, tileProvider);
    }

    public CalteNoMapView (Context context, c.c.b_2 aTileSource, c.c.c.i tileProvider, Handler aTileRequestCompleteHandler)
    {
        super (context, aTileSource, tileProvider, aTileRequestCompleteHandler);
    }

    public CalteNoMapView (Context context, c.c.b_2 aTileSource, c.c.c.i tileProvider, Handler aTileRequestCompleteHandler, AttributeSet attrs)
    {
        super (context, aTileSource, tileProvider, aTileRequestCompleteHandler, attrs);
    }

    @Override
    public boolean onTouchEvent (MotionEvent event)
    {
        // On press the parent stops intercepting touches, so drags pan the map instead of
        // scrolling the enclosing container. Only ACTION_UP hands scrolling back to the parent;
        // all other actions leave the current setting as it is.
        switch (event.getAction ()) {
        case  MotionEvent.ACTION_DOWN:
            getParent ().requestDisallowInterceptTouchEvent (true); // disable parent scroll
            break;

        case  MotionEvent.ACTION_UP:
            getParent ().requestDisallowInterceptTouchEvent (false); // enable parent scroll
            break;
        }

        return super.onTouchEvent (event);
    }
}
