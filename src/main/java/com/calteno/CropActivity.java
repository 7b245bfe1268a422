/*
 * Shows AppState.logoBitmap in a crop view whose dimensions are parsed from a string supplied by
 * AppState.apiClient. Pressing the crop button stores the cropped image in the shared
 * AppState.bannerBitmap, scaled down to 200 px wide when it is wider. It then finishes with
 * RESULT_OK, so the caller reads the bitmap from AppState rather than from an Intent.
 */
package com.calteno;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.isseiaoki.simplecropview.CropImageView;

public class CropActivity extends AppCompatActivity {

    /**
     * Scales to exactly the requested size, even if that distorts the shape. For example, 400x300
     * to 200x150 gives factors 0.5 and 0.5. The input bitmap is recycled, so callers must not use
     * it afterwards.
     */
    public Bitmap resizeBitmap(final Bitmap bitmap, int desiredWidth, int desiredHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleWidth = ((float) desiredWidth) / width;
        float scaleHeight = ((float) desiredHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap b = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        bitmap.recycle();
        return b;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        AppState.setupTitleBar(CropActivity.this, null, null);

        String dimensions = AppState.apiClient.getUserFacePicLoc();
        // Expects text such as "640,480:..." and keeps only the part before the first colon.
        // Without a colon, indexOf returns -1 and substring throws.
        String imageDimensions = dimensions.substring(0, dimensions.indexOf(":"));
        String[] imageDimensionArray = imageDimensions.split(",");
        // Integer.valueOf throws NumberFormatException on non-numeric parts. A missing second part
        // throws ArrayIndexOutOfBoundsException.
        final int dimX = Integer.valueOf(imageDimensionArray[0]);
        final int dimY = Integer.valueOf(imageDimensionArray[1]);

        final CropImageView cropView = (CropImageView) findViewById(R.id.cropImageView);
        cropView.a(dimX, dimY);
        cropView.setImageBitmap(AppState.logoBitmap);

        ((Button) findViewById(R.id.crop_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppState.bannerBitmap = cropView.getCroppedBitmap();
                if (AppState.bannerBitmap.getWidth() > 200) {
                    // Keep the aspect ratio of the cropped image at a width of 200
                    double scaledHeight = 200.0 / AppState.bannerBitmap.getWidth() * AppState.bannerBitmap.getHeight();
                    // The height is truncated by the int cast. For example, a 250x101 crop gives
                    // 200/250*101 = 80.8, so the result is 200x80.
                    AppState.bannerBitmap = resizeBitmap(AppState.bannerBitmap, 200, (int) scaledHeight);
                }
                // The result carries no data; the caller is expected to read
                // AppState.bannerBitmap.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
