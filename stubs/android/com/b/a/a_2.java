// Stand-in for the view-property helper library: static setters that hand on to View's own.
package com.b.a;

import android.view.View;

public final class a_2 {
    private a_2() {
    }

    public static void a(View view, float alpha) { view.setAlpha(alpha); }

    public static void b(View view, float pivotX) { view.setPivotX(pivotX); }

    public static void c(View view, float pivotY) { view.setPivotY(pivotY); }

    public static void d(View view, float rotation) { view.setRotation(rotation); }

    public static void e(View view, float rotationX) { view.setRotationX(rotationX); }

    public static void f(View view, float rotationY) { view.setRotationY(rotationY); }

    public static void g(View view, float scaleX) { view.setScaleX(scaleX); }

    public static void h(View view, float scaleY) { view.setScaleY(scaleY); }

    public static void i(View view, float translationX) { view.setTranslationX(translationX); }

    public static void j(View view, float translationY) { view.setTranslationY(translationY); }
}
