/*
 * Rotates each page about its top-left or top-right corner by -90 degrees per unit of position,
 * and enables paging so the pager's sliding is kept. At 0.5 the pivot is the left edge and the
 * rotation is -45.
 */
package com.daimajia.slider.library.Transformers;

import android.view.View;

import com.nineoldandroids.view.ViewHelper;

public class CubeInTransformer extends BaseTransformer {
    @Override
    protected void onTransform(View view, float position) {
        ViewHelper.setPivotX(view, position > 0.0f ? 0.0f : view.getWidth());
        ViewHelper.setPivotY(view, 0.0f);
        ViewHelper.setRotation(view, -90.0f * position);
    }

    @Override
    public boolean isPagingEnabled() {
        return true;
    }
}
