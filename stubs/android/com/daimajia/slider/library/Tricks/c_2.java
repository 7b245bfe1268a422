// Stand-in for the slider library's pager: only the page-transformer interface it declares.
package com.daimajia.slider.library.Tricks;

import android.view.View;

public class c_2 {
    /** Transforms a page by its position relative to the current one. */
    public interface g {
        void b(View page, float position);
    }
}
