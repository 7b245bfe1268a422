// Stand-in for the support library's action-bar activity, which no served package holds under
// this name: a plain Activity whose f() hands on to the framework ActionBar.
package android.support.v7.a;

import android.app.ActionBar;
import android.app.Activity;
import android.view.View;

public class b_2 extends Activity {
    /** The action bar as the app's screens call it. */
    public static class Bar {
        private final ActionBar bar;

        Bar(ActionBar bar) {
            this.bar = bar;
        }

        /** Display options. */
        public void b(int options) {
            bar.setDisplayOptions(options);
        }

        /** Custom view inflated from a layout. */
        public void a(int layoutId) {
            bar.setCustomView(layoutId);
        }

        /** The custom view. */
        public View a() {
            return bar.getCustomView();
        }

        /** Home as up. */
        public void a(boolean homeAsUp) {
            bar.setDisplayHomeAsUpEnabled(homeAsUp);
        }
    }

    public Bar f() {
        return new Bar(getActionBar());
    }
}
