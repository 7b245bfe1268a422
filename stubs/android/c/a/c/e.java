// Stand-in for the chart library's line-series renderer; the style setters are kept as given.
package c.a.c;

public class e extends c_2 {
    /**
     * These setters ignore their arguments.
     */
    public void a(c.a.a.g pointStyle) {
    }

    public void b(boolean fillPoints) {
    }

    public void a(float lineWidth) {
    }

    public void a(boolean displayValues) {
    }
}
