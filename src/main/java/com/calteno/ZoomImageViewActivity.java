/*
 * Shows AppState.zoomBitmap in a SubsamplingScaleImageView with panning, a six-times maximum scale
 * and an animated double-tap zoom; the up button closes it. A caller must store the bitmap in
 * AppState.zoomBitmap before starting this activity, since nothing else supplies the image.
 */
package com.calteno;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

public class ZoomImageViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoom_image_view);
        AppState.setupTitleBar(this, null, null);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SubsamplingScaleImageView imageView = (SubsamplingScaleImageView) findViewById(R.id.zoomableImageView);
        imageView.setImage(ImageSource.a(AppState.zoomBitmap));
        imageView.setMaxScale(6.0f);
        imageView.setMinimumScaleType(1);
        imageView.setPanEnabled(true);

        imageView.setDoubleTapZoomStyle(2);
        // Double tap zooms to three times scale over 300 ms.
        imageView.setDoubleTapZoomScale(3.0f);
        imageView.setDoubleTapZoomDuration(300);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without action, and home finishes the activity.
        if (id == R.id.action_settings) {
            return true;
        } else if (id == android.R.id.home) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
