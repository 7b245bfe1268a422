/*
 * Robolectric tests, without AppTestBase, of two view pieces: CalteNoMapView's touch handling and
 * the slider library's CubeInTransformer. The map test puts the view in a Parent that records each
 * requestDisallowInterceptTouchEvent call. It then sends raw events straight to onTouchEvent. The
 * transformer test applies a run of positions to one page and checks the page's properties and the
 * order of calls on the custom animation interface.
 */
package com.calteno;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.daimajia.slider.library.Animations.BaseAnimationInterface;
import com.daimajia.slider.library.Transformers.CubeInTransformer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The map view's touch handling and the page transformer. */
@RunWith(RobolectricTestRunner.class)
public class ViewPartsTest {

    /** A parent that remembers whether its child asked it not to intercept. */
    static class Parent extends FrameLayout {
        /**
         * Holds only the last value passed in and starts as false, so each assert reads the latest
         * request.
         */
        boolean disallowed;

        Parent(Context context) {
            super(context);
        }

        @Override
        public void requestDisallowInterceptTouchEvent(boolean disallow) {
            // Super is not called, so the request goes no further up and only this field records
            // it.
            disallowed = disallow;
        }
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // onTouchEvent is called directly, skipping dispatch, so only the view's own handler is
        // exercised; the point (10,10) is arbitrary.
        view.onTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    @Test
    public void mapViewKeepsTheDragFromItsParentWhilePressed() {
        Parent parent = new Parent(RuntimeEnvironment.getApplication());
        CalteNoMapView map = new CalteNoMapView(RuntimeEnvironment.getApplication());
        parent.addView(map);
        // DOWN and MOVE must keep the parent from intercepting, and UP must release it.
        touch(map, MotionEvent.ACTION_DOWN);
        assertEquals(true, parent.disallowed);
        touch(map, MotionEvent.ACTION_MOVE);
        assertEquals(true, parent.disallowed);
        touch(map, MotionEvent.ACTION_UP);
        assertEquals(false, parent.disallowed);
    }

    @Test
    public void pageTransformerTurnsAndPivotsAPageByItsPosition() {
        View page = new View(RuntimeEnvironment.getApplication());
        // A 100x50 layout gives a width to check the pivot against; scaleX 3 is set to see the
        // transformer put it back to 1.
        page.layout(0, 0, 100, 50);
        page.setScaleX(3f);
        CubeInTransformer transformer = new CubeInTransformer();
        final List<String> calls = new ArrayList<String>();
        transformer.setCustomAnimationInterface(new BaseAnimationInterface() {
            public void onPrepareCurrentItemLeaveScreen(View v) { calls.add("leave"); }
            public void onPrepareNextItemShowInScreen(View v) { calls.add("show"); }
            public void onCurrentItemDisappear(View v) { calls.add("disappear"); }
            public void onNextItemAppear(View v) { calls.add("appear"); }
        });

        // At 0.5 the page pivots on its top-left corner and turns -90 × 0.5 = -45 degrees, with no
        // shift and full alpha.
        transformer.transformPage(page, 0.5f);
        assertEquals(0f, page.getPivotX(), 0f);
        assertEquals(0f, page.getPivotY(), 0f);
        assertEquals(-45f, page.getRotation(), 0f);
        assertEquals(1f, page.getScaleX(), 0f);
        assertEquals(0f, page.getTranslationX(), 0f);
        assertEquals(1f, page.getAlpha(), 0f);

        // At -0.25 the pivot moves to the right edge, x = 100, and the turn is -90 × -0.25 = 22.5;
        // only "show" has been called so far.
        transformer.transformPage(page, -0.25f);
        assertEquals(100f, page.getPivotX(), 0f);
        assertEquals(22.5f, page.getRotation(), 0f);
        assertEquals("[show]", calls.toString());

        // Positions 0 and then 1 add "appear" and "disappear" in that order, and at 1 the page is
        // fully transparent.
        transformer.transformPage(page, 0f);
        transformer.transformPage(page, 1f);
        assertEquals(0f, page.getAlpha(), 0f);
        assertEquals("[show, appear, disappear]", calls.toString());
    }
}
