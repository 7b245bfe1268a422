package com.daimajia.slider.library.c;

import android.view.View;

public class d extends c_2 {
    @Override
    protected void a(View view, float position) {
        com.b.a.a_2.b(view, position > 0.0f ? 0.0f : (float) view.getWidth());
        com.b.a.a_2.c(view, 0.0f);
        com.b.a.a_2.d(view, -90.0f * position);
    }

    @Override
    public boolean b() {
        return true;
    }
}
