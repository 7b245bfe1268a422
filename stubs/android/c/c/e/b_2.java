// Stand-in for the map library's map view (a map renderer is not rebuilt): a plain View with the
// constructors CalteNoMapView calls.
package c.c.e;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class b_2 extends View {
    public b_2(Context context) {
        super(context);
    }

    public b_2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public b_2(Context context, c.c.b_2 tileSource) {
        super(context);
    }

    public b_2(Context context, c.c.b_2 tileSource, c.c.c.i tileProvider) {
        super(context);
    }

    public b_2(Context context, c.c.b_2 tileSource, c.c.c.i tileProvider, Handler handler) {
        super(context);
    }

    public b_2(Context context, c.c.b_2 tileSource, c.c.c.i tileProvider, Handler handler, AttributeSet attrs) {
        super(context, attrs);
    }
}
