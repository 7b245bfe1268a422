// Stand-in for the chart library's factory of chart views.
package c.a;

import android.content.Context;

public final class a_2 {
    private a_2() {
    }

    /** A pie chart view. */
    public static b_2 a(Context context, c.a.b.a_2 series, c.a.c.b_2 renderer) {
        return new b_2(context, series, renderer, null);
    }

    /** A time chart view. */
    public static b_2 a(Context context, c.a.b.e dataset, c.a.c.d renderer, String dateFormat) {
        // Renderer and date format are ignored, unlike the library.
        return new b_2(context, null, null, dataset);
    }
}
