/*
 * A page transformer for ViewPagerEx that resets a page's transform, lets the subclass apply its
 * own, and then reports page movement to an optional BaseAnimationInterface. For each page,
 * pagePositions records the first two positions strictly between -1 and 1, and their difference
 * decides whether the page is leaving or arriving. The two flags track whether one page has
 * reached ±1 and another has reached 0. Once both have happened, the records are cleared for the
 * next swipe.
 */
package com.daimajia.slider.library.Transformers;

import android.view.View;

import com.daimajia.slider.library.Animations.BaseAnimationInterface;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class BaseTransformer implements ViewPagerEx.PageTransformer {
    private BaseAnimationInterface mCustomAnimationInterface;
    boolean nextItemAppeared;
    boolean currentItemDisappeared;
    /**
     * Keyed by the page view and holds at most two positions, since recording stops once a list
     * has two.
     */
    private HashMap<View, ArrayList<Float>> pagePositions = new HashMap<>();

    protected abstract void onTransform(View view, float position);

    public void setCustomAnimationInterface(BaseAnimationInterface animationInterface) {
        this.mCustomAnimationInterface = animationInterface;
    }

    @Override
    public void transformPage(View page, float position) {
        onPreTransform(page, position);
        onTransform(page, position);
        onPostTransform(page, position);
    }

    /**
     * Every property is reset first, so a value set by a subclass on an earlier frame does not
     * carry over.
     */
    protected void onPreTransform(View page, float position) {
        float width = page.getWidth();
        ViewHelper.setRotationX(page, 0.0f);
        ViewHelper.setRotationY(page, 0.0f);
        ViewHelper.setRotation(page, 0.0f);
        ViewHelper.setScaleX(page, 1.0f);
        ViewHelper.setScaleY(page, 1.0f);
        ViewHelper.setPivotX(page, 0.0f);
        ViewHelper.setPivotY(page, 0.0f);
        ViewHelper.setTranslationY(page, 0.0f);
        // Without paging, the translation cancels the pager's own offset, so the page stays in
        // place. For example, a width of 400 at position 0.5 gives -200.
        ViewHelper.setTranslationX(page, isPagingEnabled() ? 0.0f : -width * position);
        if (hideOffscreenPages()) {
            // Pages at or beyond one full width away are made invisible.
            ViewHelper.setAlpha(page, (position <= -1.0f || position >= 1.0f) ? 0.0f : 1.0f);
        } else {
            ViewHelper.setAlpha(page, 1.0f);
        }
        // The first two recorded positions of a page tell the direction it moves in
        if (this.mCustomAnimationInterface != null && ((!this.pagePositions.containsKey(page) || this.pagePositions.get(page).size() == 1) && position > -1.0f && position < 1.0f)) {
            if (this.pagePositions.get(page) == null) {
                this.pagePositions.put(page, new ArrayList<>());
            }
            this.pagePositions.get(page).add(position);
            if (this.pagePositions.get(page).size() == 2) {
                float firstPosition = this.pagePositions.get(page).get(0);
                // The position parameter is reused to hold the difference. For example, 0.2 then
                // 0.1 gives -0.1 with a positive first position, which means the next item is
                // showing. Starting from -0.2 instead, the same -0.1 means the current item is
                // leaving.
                position = this.pagePositions.get(page).get(1) - this.pagePositions.get(page).get(0);
                if (firstPosition > 0.0f) {
                    if (position <= -1.0f || position >= 0.0f) {
                        this.mCustomAnimationInterface.onPrepareCurrentItemLeaveScreen(page);
                    } else {
                        this.mCustomAnimationInterface.onPrepareNextItemShowInScreen(page);
                    }
                } else if (position <= -1.0f || position >= 0.0f) {
                    this.mCustomAnimationInterface.onPrepareNextItemShowInScreen(page);
                } else {
                    this.mCustomAnimationInterface.onPrepareCurrentItemLeaveScreen(page);
                }
            }
        }
    }

    protected void onPostTransform(View page, float position) {
        if (this.mCustomAnimationInterface != null) {
            // These are exact float comparisons, so events fire only on frames where the pager
            // reports exactly ±1 or 0.
            if (position == -1.0f || position == 1.0f) {
                this.mCustomAnimationInterface.onCurrentItemDisappear(page);
                this.currentItemDisappeared = true;
            } else if (position == 0.0f) {
                this.mCustomAnimationInterface.onNextItemAppear(page);
                this.nextItemAppeared = true;
            }
            if (this.currentItemDisappeared && this.nextItemAppeared) {
                this.pagePositions.clear();
                this.currentItemDisappeared = false;
                this.nextItemAppeared = false;
            }
        }
    }

    /**
     * Subclasses override this and isPagingEnabled to change the defaults used in onPreTransform.
     */
    protected boolean hideOffscreenPages() {
        return true;
    }

    protected boolean isPagingEnabled() {
        return false;
    }
}
