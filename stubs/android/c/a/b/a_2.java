// Stand-in for the chart library's category series: labelled values of a pie.
package c.a.b;

import java.util.ArrayList;
import java.util.List;

public class a_2 {
    final List<String> labels = new ArrayList<String>();
    final List<Double> values = new ArrayList<Double>();

    /**
     * The title is dropped, unlike the library's series.
     */
    public a_2(String title) {
    }

    /** Clears the series. */
    public void a() {
        labels.clear();
        values.clear();
    }

    /** Adds a value under its label. */
    public void a(String label, double value) {
        labels.add(label);
        values.add(value);
    }

    /** The number of values. */
    public int b() {
        return values.size();
    }

    public double value(int index) {
        return values.get(index);
    }
}
