// Stand-in for the chart library's renderer: holds the series renderers; the look setters the app
// calls are kept and do nothing.
package c.a.c;

import java.util.ArrayList;
import java.util.List;

public class b_2 {
    final List<c_2> renderers = new ArrayList<c_2>();

    /** Adds a series renderer. */
    public void a(c_2 renderer) {
        renderers.add(renderer);
    }

    public List<c_2> renderers() {
        return renderers;
    }

    /**
     * These setters ignore their values; the library's renderer applies each one.
     */
    public void a(boolean value) {
    }

    public void a(float value) {
    }

    public void a(int[] margins) {
    }

    public void b(float value) {
    }

    public void b(boolean value) {
    }

    public void c(float value) {
    }

    public void d(int color) {
    }

    public void e(float value) {
    }

    public void e(int value) {
    }

    public void f(boolean value) {
    }

    public void g(boolean value) {
    }

    public void h(boolean value) {
    }

    public void i(boolean value) {
    }

    public void j(boolean value) {
    }
}
