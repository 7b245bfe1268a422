/*
 * Fetches the group's barcode text through AppState.apiClient and draws it as a QR image.
 * BackgroundLoader runs the Callable and then compute with its result, and compute turns that
 * result into a bitmap. Any failure, whether a missing result or an encoding error, shows the same
 * generic error toast.
 */
package com.calteno;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.concurrent.Callable;

/**
 * Shows the group's barcode from the server as a QR image.
 */
public class QRCodeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
        AppState.setupTitleBar(this, null, null);
        // Turns on the up arrow, which onOptionsItemSelected answers by closing the screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        new BackgroundLoader<String>(this, new ResultCallable<String>() {
            @Override
            public Void compute() {
                // A null result means the barcode could not be fetched, so nothing is encoded.
                if (result == null) {
                    Toast.makeText(QRCodeActivity.this, R.string.error, Toast.LENGTH_LONG).show();
                    return null;
                }
                try {
                    // A 300 by 300 code is requested, but the bitmap takes its size from the
                    // matrix rather than assuming 300.
                    BitMatrix matrix = new QRCodeWriter().encode(typedResult, BarcodeFormat.QR_CODE, 300, 300);
                    Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
                    // Every module is copied as one black or white pixel, so a 300 by 300 matrix
                    // makes 90,000 setPixel calls.
                    for (int y = 0; y < matrix.getHeight(); y++)
                        for (int x = 0; x < matrix.getWidth(); x++)
                            bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                    ((ImageView) findViewById(R.id.qrcode_image)).setImageBitmap(bitmap);
                } catch (Exception e) {
                    // Encoding failures are logged and then reported with the same toast as a
                    // failed fetch.
                    e.printStackTrace();
                    Toast.makeText(QRCodeActivity.this, R.string.error, Toast.LENGTH_LONG).show();
                }
                return null;
            }
        }).execute(new Callable<String>() {
            @Override
            public String call() {
                // Relies on the shared AppState.apiClient, so it must already be set when this
                // screen opens.
                return AppState.apiClient.getBarcode();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
