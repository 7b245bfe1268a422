// Stand-in for the zoomable image view's image source: wraps a bitmap.
package com.davemorrissey.labs.subscaleview;

import android.graphics.Bitmap;

public final class ImageSource {
    final Bitmap bitmap;

    private ImageSource(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Wraps a bitmap. */
    public static ImageSource a(Bitmap bitmap) {
        return new ImageSource(bitmap);
    }
}
