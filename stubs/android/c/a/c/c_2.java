// Stand-in for the chart library's series renderer: the colour of one series.
package c.a.c;

public class c_2 {
    int color = 0xff000000;

    /** Sets the colour. */
    public void a(int color) {
        this.color = color;
    }

    public int color() {
        return color;
    }
}
