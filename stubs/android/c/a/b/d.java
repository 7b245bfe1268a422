// Stand-in for the chart library's time series.
package c.a.b;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class d {
    final List<double[]> points = new ArrayList<double[]>();

    /**
     * The title is dropped, unlike the library.
     */
    public d(String title) {
    }

    /** Adds a point at a date. */
    public void a(Date date, double value) {
        points.add(new double[] { date.getTime(), value });
    }

    public List<double[]> points() {
        return points;
    }
}
