// Stand-in for the chart library's selected point.
package c.a.b;

public class c_2 {
    private final int index;
    private final double x;
    private final double y;

    public c_2(int index, double x, double y) {
        this.index = index;
        this.x = x;
        this.y = y;
    }

    /** The point's index in its series. */
    public int a() {
        return index;
    }

    /** The x value. */
    public double b() {
        return x;
    }

    /** The y value. */
    public double c() {
        return y;
    }
}
