// Stand-in for the chart library's chart view (a chart renderer is not rebuilt): draws a plain pie
// or plain points, and finds the point nearest the last touch.
package c.a;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

public class b_2 extends View {
    private final c.a.b.a_2 pie;
    private final c.a.c.b_2 pieRenderer;
    private final c.a.b.e dataset;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float touchX = -1;

    b_2(Context context, c.a.b.a_2 pie, c.a.c.b_2 pieRenderer, c.a.b.e dataset) {
        super(context);
        this.pie = pie;
        this.pieRenderer = pieRenderer;
        this.dataset = dataset;
    }

    /** Redraws. */
    public void d() {
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        return super.onTouchEvent(event);
    }

    /** The point whose x lies nearest the last touch, mapped across the data's x range. */
    public c.a.b.c_2 getCurrentSeriesAndPoint() {
        if (dataset == null || touchX < 0 || getWidth() == 0 || dataset.series().isEmpty())
            return null;
        List<double[]> points = dataset.series().get(0).points();
        if (points.isEmpty())
            return null;
        double min = points.get(0)[0], max = min;
        for (double[] p : points) {
            min = Math.min(min, p[0]);
            max = Math.max(max, p[0]);
        }
        // The touch is mapped over the data's x range across the whole view width, not matched to
        // drawn points as in the library; width 200, touch 50 and x from 0 to 100 give 25.
        double x = min + (max - min) * touchX / getWidth();
        int nearest = 0;
        for (int i = 1; i < points.size(); i++)
            if (Math.abs(points.get(i)[0] - x) < Math.abs(points.get(nearest)[0] - x))
                nearest = i;
        return new c.a.b.c_2(nearest, points.get(nearest)[0], points.get(nearest)[1]);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only a pie is drawn; a time chart shows nothing here.
        if (pie != null) {
            double total = 0;
            for (int i = 0; i < pie.b(); i++)
                total += Math.max(pie.value(i), 0);
            float size = Math.min(getWidth(), getHeight());
            RectF oval = new RectF(0, 0, size, size);
            float start = 0;
            for (int i = 0; i < pie.b() && total > 0; i++) {
                float sweep = (float) (360 * Math.max(pie.value(i), 0) / total);
                paint.setColor(pieRenderer.renderers().get(i % pieRenderer.renderers().size()).color());
                canvas.drawArc(oval, start, sweep, true, paint);
                start += sweep;
            }
        }
    }
}
