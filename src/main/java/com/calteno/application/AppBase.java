/*
 * Application subclass that, when the process starts, stores itself in a static context field and
 * sets up private shared preferences, an empty string-keyed bitmap cache and the default display's
 * size in pixels. It also has static helpers: one turns a content Uri into a file path through the
 * content resolver, and two show or hide the soft keyboard for an EditText. One bitmap can be kept
 * on the instance with setBitmap and read back with getBitmap.
 */
package com.calteno.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.calteno.utils.IntPair;

import java.util.HashMap;
import java.util.Map;

public class AppBase extends Application {
    private boolean ready = false;
    private boolean loading = false;
    private boolean paused = false;

    private Bitmap bitmap;

    private IntPair screenSize;

    private SharedPreferences prefs;

    /**
     * Set to this Application in onCreate and null before that.
     */
    private static Context appContext;

    public Map<String, Bitmap> bitmapCache;

    /**
     * In these patterns HH is the 24-hour field, so DATETIME_SHORT_FORMAT is DATE_TIME_FORMAT
     * without the seconds, and DATE_FORMAT puts the day first while the two datetime patterns put
     * the year first.
     */
    public static String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static String DATETIME_SHORT_FORMAT = "yyyy-MM-dd HH:mm";
    public static String TIME_FORMAT = "HH:mm";
    public static String DATE_FORMAT = "dd-MM-yyyy";


    /**
     * First queries the Uri itself. If there is no cursor, it returns the Uri's path component.
     * Otherwise it reads the DATA column of the first row. For document Uris on KitKat or later,
     * it first re-queries the external video table by the media id taken from the document id. An
     * exception while reading the column gives null.
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        String result;
        if (cursor == null) {
            result = uri.getPath();
        } else { cursor.moveToFirst();
            // The SDK check comes first because DocumentsContract exists only from KitKat on.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT &&
                    DocumentsContract.isDocumentUri(context, uri)){
                String docId = DocumentsContract.getDocumentId(uri);
                // The part after the first ':' is used as the media id. For example, "video:42"
                // gives "42"; an id with no ':', such as "42", is used whole.
                String[] array = docId.split(":");
                String videoId = array.length > 1 ? array[1] : docId;
                String[] projection = { MediaStore.Video.Media.DATA };
                // The first cursor is closed before the variable is replaced so that it is not
                // leaked.
                cursor.close();
                cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Video.Media._ID + "=?", new String[]{videoId}, null);
                cursor.moveToFirst();
                Log.d("getRealPathFromURI", "Success");
            }

            try {
                // The images DATA constant names the same column as the video DATA in the
                // projection. If that column is absent (index -1) or the cursor has no row,
                // getString throws and the catch sets result to null.
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                result = cursor.getString(idx);
                Log.d("getRealPathFromURI", "result = " + result);
            }catch (Exception e) {
                result = null;
                e.printStackTrace();
            } cursor.close();
        }
        return result;
    }

    /**
     * The keyboard tied to the field's window is hidden; flag 0 adds no condition to the request.
     */
    public static void hideKeyboard(Activity activity, EditText inputField)
    {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
    }

    /**
     * SHOW_IMPLICIT marks the request as one the user did not make directly.
     */
    public static void showKeyboard(Activity activity, EditText inputField)
    {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(inputField, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Until onCreate calls this, prefs, bitmapCache and screenSize are null.
     */
    public void init() {
        // The preferences file is named after the package and is private to this app.
        prefs = getApplicationContext().getSharedPreferences(getPackageName(), MODE_PRIVATE);
        bitmapCache = new HashMap<String, Bitmap>();

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // The pixel size reported by getSize is stored as x then y, which is width then height.
        screenSize = new IntPair(size.x, size.y);
    }

    /**
     * There is a single slot: each call replaces the earlier bitmap, and getBitmap returns null
     * until the first call.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public IntPair getScreenSize() {
        return screenSize;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * The framework calls this once before any activity starts, so everything init creates is
     * ready for activities.
     */
    public void onCreate() {
        super.onCreate();
        appContext = this;
        init();
    }

}
