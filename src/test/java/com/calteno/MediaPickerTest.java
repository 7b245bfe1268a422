/*
 * Exercises the picker activity that offers camera, gallery or cancel and returns either an image
 * file path or a video path and duration. `picker` grants the camera and storage permissions first
 * so the source dialog appears at once, `choose` taps a dialog row and captures the request sent
 * to the camera or gallery, and the test then feeds that request back with `receiveResult` as the
 * other app would. Gallery rows are supplied by `RoboCursor` objects registered on the content
 * resolver for the picked URI. Native graphics mode makes the JPEG writing and bounds decoding
 * real, so the returned file's width and height can be checked.
 */
package com.calteno;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;

import com.calteno.utils.GetFromCameraGallery;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The camera or gallery picker. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaPickerTest {

    private static GetFromCameraGallery picker(boolean image) {
        // Granting both permissions before the activity is built skips the permission request,
        // which the last test covers without the grant.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GetFromCameraGallery.class).putExtra("IMAGE_NO_VIDEO", image);
        return Robolectric.buildActivity(GetFromCameraGallery.class, intent).setup().get();
    }

    /** Chooses a source in the dialog and returns the request it sent. */
    private static Intent choose(GetFromCameraGallery picker, int item) {
        // Rows of the source dialog are 0 for camera, 1 for gallery and 2 for cancel, as the tests
        // below use them.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // Reading the next started activity for result also consumes it, so each call returns the
        // request made by this choice alone.
        return shadowOf(picker).getNextStartedActivityForResult().intent;
    }

    private static File jpeg(File file, int width, int height, String orientation) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bitmap's pixels do not matter, since only the decoded bounds are checked, and
            // quality 90 only affects the file size.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (orientation != null) {
            // EXIF orientation is written after the JPEG is closed, because `ExifInterface`
            // rewrites the existing file in place.
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            exif.saveAttributes();
        }
        return file;
    }

    private static BitmapFactory.Options bounds(Intent result) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding bounds only reads the width and height into `outWidth` and `outHeight` without
        // allocating the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(result.getStringExtra("IMAGE_FILE_PATH"), options);
        return options;
    }

    @Test
    public void galleryImageComesBackScaledToTheScreenAndTurnedByItsExif() throws Exception {
        File folder = RuntimeEnvironment.getApplication().getCacheDir();
        int screenWidth = ((com.calteno.application.CalteNoApp) RuntimeEnvironment.getApplication()).getScreenSize().start;
        // One pass has no EXIF tag and one has orientation 6, the standard value for a quarter
        // turn, which should swap the landscape image to portrait.
        for (String orientation : new String[] { null, "6" }) {
            GetFromCameraGallery picker = picker(true);
            Intent request = choose(picker, 1);
            assertEquals(Intent.ACTION_PICK, request.getAction());
            File image = jpeg(new File(folder, "landscape" + orientation + ".jpg"), 1200, 900, orientation);
            // The gallery's row for the picked image: its path, width and height.
            Uri picked = Uri.parse("content://com.calteno.gallery/images/" + orientation);
            RoboCursor row = new RoboCursor();
            row.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT));
            // The media store hands back width and height as text, so the cursor returns strings
            // rather than numbers.
            row.setResults(new Object[][] { { image.getPath(), "1200", "900" } });
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(picked, row);
            shadowOf(picker).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));

            assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
            BitmapFactory.Options result = bounds(shadowOf(picker).getResultIntent());
            if (orientation == null) {
                // An unturned image is scaled to the screen width and keeps its 4:3 ratio, so a
                // 480-wide screen gives 480 by 480*900/1200 = 360, using integer division.
                assertEquals(screenWidth, result.outWidth);
                assertEquals(screenWidth * 900 / 1200, result.outHeight);
            } else {
                // After a quarter turn the 1200x900 source must come back taller than it is wide,
                // whatever the scaled size.
                assertTrue(result.outWidth < result.outHeight);
            }
        }
    }

    @Test
    public void galleryFileUriFallsBackToItsPath() throws Exception {
        int screenWidth = ((com.calteno.application.CalteNoApp) RuntimeEnvironment.getApplication()).getScreenSize().start;
        GetFromCameraGallery picker = picker(true);
        Intent request = choose(picker, 1);
        // No media-store row answers a file:// URI, so the path comes from the URI itself.
        File image = jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "file.jpg"), 1200, 900, null);
        shadowOf(picker).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(screenWidth, bounds(shadowOf(picker).getResultIntent()).outWidth);
    }

    @Test
    public void cameraPhotoIsDecodedAtItsSampleSize() throws Exception {
        GetFromCameraGallery picker = picker(true);
        Intent request = choose(picker, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
        // The camera request names an output URI, and the test writes the "photo" to that path
        // before reporting success, as a camera app would.
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        jpeg(new File(output.getPath()), 2000, 1000, null);
        // The camera's result intent is empty, so the picker must take the image from the output
        // path it chose itself.
        shadowOf(picker).receiveResult(request, Activity.RESULT_OK, new Intent());

        // Halving 2000x1000 towards the screen's width keeps a sample size of 2 while both sides
        // stay above 80% of it.
        BitmapFactory.Options result = bounds(shadowOf(picker).getResultIntent());
        assertEquals(1000, result.outWidth);
        assertEquals(500, result.outHeight);
    }

    @Test
    public void galleryVideoComesBackWithItsPath() {
        GetFromCameraGallery picker = picker(false);
        Intent request = choose(picker, 1);
        assertEquals("video/*", request.getType());
        Uri video = Uri.parse("content://com.calteno.gallery/video/7");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DATA));
        // The duration column is in milliseconds, as the media store keeps it.
        cursor.setResults(new Object[][] { { "1700000000", "65432", "/sdcard/DCIM/ride.mp4" } });
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(video, cursor);
        shadowOf(picker).receiveResult(request, Activity.RESULT_OK, new Intent().setData(video));

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("/sdcard/DCIM/ride.mp4", shadowOf(picker).getResultIntent().getStringExtra("VIDEO_PATH"));
        // 65432 ms comes back as "65", whole seconds with the remainder dropped.
        assertEquals("65", shadowOf(picker).getResultIntent().getStringExtra("VIDEO_DURATION"));
    }

    @Test
    public void cancelAndBackReturnCancelled() {
        GetFromCameraGallery picker = picker(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog must have exactly three rows, the third being cancel.
        assertEquals(3, shadowOf(dialog).getItems().length);
        shadowOf(dialog).clickOnItem(2);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertTrue(picker.isFinishing());

        GetFromCameraGallery again = picker(true);
        // Pressing back on the dialog must cancel just as the cancel row does, with
        // `RESULT_CANCELED` and the activity finishing.
        ShadowAlertDialog.getLatestAlertDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        assertTrue(again.isFinishing());
    }

    @Test
    public void missingPermissionsAreAskedForAndARefusalCancels() {
        // Built without an intent or granted permissions, the picker asks for both permissions,
        // storage first and camera second.
        GetFromCameraGallery picker = Robolectric.buildActivity(GetFromCameraGallery.class).setup().get();
        String[] asked = shadowOf(picker).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA }, asked);

        // The request code must match the one the picker used, and a single denial among the
        // grants is enough to fail.
        picker.onRequestPermissionsResult(112112, asked, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("One or more permissions are not granted"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertTrue(picker.isFinishing());
    }
}
