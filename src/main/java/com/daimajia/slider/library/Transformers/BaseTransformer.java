package com.daimajia.slider.library.c;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class c_2 implements com.daimajia.slider.library.Tricks.c_2.g {
    private com.daimajia.slider.library.a.a_2 c;
    boolean b;
    boolean a;
    private HashMap<View, ArrayList<Float>> d = new HashMap();

    protected abstract void a(View view, float position);

    public void a(com.daimajia.slider.library.a.a_2 c) {
        this.c = c;
    }

    @Override
    public void b(View page, float position) {
        c(page, position);
        a(page, position);
        d(page, position);
    }

    protected void c(View page, float position) {
        float width = (float) page.getWidth();
        com.b.a.a_2.e(page, 0.0f);
        com.b.a.a_2.f(page, 0.0f);
        com.b.a.a_2.d(page, 0.0f);
        com.b.a.a_2.g(page, 1.0f);
        com.b.a.a_2.h(page, 1.0f);
        com.b.a.a_2.b(page, 0.0f);
        com.b.a.a_2.c(page, 0.0f);
        com.b.a.a_2.j(page, 0.0f);
        com.b.a.a_2.i(page, b() ? 0.0f : -width * position);
        if (a()) {
            com.b.a.a_2.a(page, (position <= -1.0f || position >= 1.0f) ? 0.0f : 1.0f);
        } else {
            com.b.a.a_2.a(page, 1.0f);
        }
        // The first two recorded positions of a page tell the direction it moves in
        if (this.c != null && ((!this.d.containsKey(page) || ((ArrayList) this.d.get(page)).size() == 1) && position > -1.0f && position < 1.0f)) {
            if (this.d.get(page) == null) {
                this.d.put(page, new ArrayList());
            }
            ((ArrayList) this.d.get(page)).add(Float.valueOf(position));
            if (((ArrayList) this.d.get(page)).size() == 2) {
                float f = ((Float) ((ArrayList) this.d.get(page)).get(0)).floatValue();
                position = ((Float) ((ArrayList) this.d.get(page)).get(1)).floatValue() - ((Float) ((ArrayList) this.d.get(page)).get(0)).floatValue();
                if (f > 0.0f) {
                    if (position <= -1.0f || position >= 0.0f) {
                        this.c.a(page);
                    } else {
                        this.c.b(page);
                    }
                } else if (position <= -1.0f || position >= 0.0f) {
                    this.c.b(page);
                } else {
                    this.c.a(page);
                }
            }
        }
    }

    protected void d(View page, float position) {
        if (this.c != null) {
            if (position == -1.0f || position == 1.0f) {
                this.c.c(page);
                this.a = true;
            } else if (position == 0.0f) {
                this.c.d(page);
                this.b = true;
            }
            if (this.a && this.b) {
                this.d.clear();
                this.a = false;
                this.b = false;
            }
        }
    }

    protected boolean a() {
        return true;
    }

    protected boolean b() {
        return false;
    }
}
