// Stand-in for the zoomable image view: a plain image view; the zoom settings are kept as given.
package com.davemorrissey.labs.subscaleview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SubsamplingScaleImageView extends ImageView {
    public SubsamplingScaleImageView(Context context) {
        super(context);
    }

    public SubsamplingScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImage(ImageSource source) {
        setImageBitmap(source.bitmap);
    }

    /**
     * Zoom setters do nothing, so this view never zooms or pans, unlike the library.
     */
    public void setMaxScale(float maxScale) {
    }

    public void setMinimumScaleType(int scaleType) {
    }

    public void setPanEnabled(boolean panEnabled) {
    }

    public void setDoubleTapZoomStyle(int style) {
    }

    public void setDoubleTapZoomScale(float scale) {
    }

    public void setDoubleTapZoomDuration(int durationMillis) {
    }
}
