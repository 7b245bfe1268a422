// Stand-in for the chart library's multi-series renderer; the look setters are kept as given.
package c.a.c;

import android.graphics.Paint;

public class d extends b_2 {
    /**
     * These setters ignore their values, unlike the library's renderer.
     */
    public void b(int color) {
    }

    public void c(int color) {
    }

    public void r(int color) {
    }

    public void v(int color) {
    }

    public void e(boolean value) {
    }

    public void f(float value) {
    }

    public void a(double yMin) {
    }

    public void b(double yMax) {
    }

    public void a(Paint.Align align) {
    }

    public void a(int axis, int color) {
    }

    public void a(double[] range) {
    }

    public void b(double[] panLimits) {
    }
}
