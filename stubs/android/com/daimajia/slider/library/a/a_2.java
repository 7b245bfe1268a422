// Stand-in for the slider library's page-animation listener.
package com.daimajia.slider.library.a;

import android.view.View;

public interface a_2 {
    void a(View page);

    void b(View page);

    void c(View page);

    void d(View page);
}
