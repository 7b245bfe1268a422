// Stand-in for the chart library's dataset of series.
package c.a.b;

import java.util.ArrayList;
import java.util.List;

public class e {
    final List<d> series = new ArrayList<d>();

    /** Adds a series. */
    public void a(d series) {
        this.series.add(series);
    }

    public List<d> series() {
        return series;
    }
}
