/*
 * Robolectric tests that drive NewUserActivity after signIn and check what each action leaves in
 * the test server's "members" array, which lastMember reads back. Generate is clicked, and then
 * each test waits for the password field to fill, because the reply arrives asynchronously and the
 * member can't be read before it. The photo test chains three screens. The camera button starts
 * GetFromCameraGallery, and its result starts CropActivity. The crop then reaches the new member
 * through AppState.bannerBitmap and ends up as the Base64 "Picture". Native graphics mode makes
 * bitmaps really compress, crop and decode, so their sizes can be checked.
 */
package com.calteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import com.calteno.utils.GetFromCameraGallery;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDatePickerDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A new member, with a cropped photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewUserTest extends AppTestBase {

    /**
     * Calls signIn before the activity is built, so the screen starts signed in; setup() takes the
     * activity through create, start and resume, so its views exist for findViewById.
     */
    private NewUserActivity open() throws Exception {
        signIn();
        return Robolectric.buildActivity(NewUserActivity.class).setup().get();
    }

    /**
     * Relies on a new member being appended at the end of the array; on an empty array
     * getJSONObject(-1) throws and the test fails.
     */
    private JSONObject lastMember() throws Exception {
        JSONArray members = server.data.getJSONArray("members");
        return members.getJSONObject(members.length() - 1);
    }

    @Test
    public void generateAddsTheMemberAndItsCodeIsCopied() throws Exception {
        NewUserActivity screen = open();
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.MONTH, 12);
        // The screen shows day/month/year without zero padding, and Calendar.MONTH counts from
        // zero, hence the +1.
        assertEquals(screen.getString(R.string.expiration) + ": " + expiry.get(Calendar.DAY_OF_MONTH) + "/" + (expiry.get(Calendar.MONTH) + 1) + "/" + expiry.get(Calendar.YEAR),
                text(screen, R.id.expiration_text));

        ((EditText) screen.findViewById(R.id.full_name_text)).setText("Gil");
        ((EditText) screen.findViewById(R.id.user_phone)).setText("050-5550123");
        screen.findViewById(R.id.generate_button).performClick();
        // The filled password field marks the server's reply as handled; reading the members
        // before that could miss the new entry.
        waitFor(() -> text(screen, R.id.password_text).length() > 0);

        JSONObject member = lastMember();
        assertEquals("Gil", member.getString("Username"));
        assertEquals("050-5550123", member.getString("UserPhone"));
        // The server stores the expiry as year-month-day, also unpadded; both strings come from
        // the same expiry Calendar, so they must name the same day.
        assertEquals(expiry.get(Calendar.YEAR) + "-" + (expiry.get(Calendar.MONTH) + 1) + "-" + expiry.get(Calendar.DAY_OF_MONTH), member.getString("Expiration"));
        assertEquals(member.getString("Code"), text(screen, R.id.password_text));

        // Tapping the code copies it; the clip's first item must hold exactly the stored code, and
        // a toast confirms the copy.
        screen.findViewById(R.id.password_text).performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(member.getString("Code"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(screen.getString(R.string.code_copied_to_clipboard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void groupSettingsHideFieldsAndTheCamera() throws Exception {
        // The group settings are changed before open(), so the screen already has them when it
        // lays out its fields.
        server.group().put("UserFacePicLoc", "0,0:0").put("UserPhoneLoc", "0").put("UserNoteShownLoc", "0:1").put("UserGenderLoc", "0");
        NewUserActivity screen = open();
        // The camera button is INVISIBLE and keeps its space in the layout, while the hidden
        // fields below are GONE and take none.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.camera_button).getVisibility());
        // Anniversary, barcode and zip are expected GONE as well, though no setting for them is
        // put here, while the five fields in the next loop stay visible.
        for (int id : new int[] { R.id.user_phone, R.id.user_noteShown, R.id.user_gender, R.id.user_anniversary, R.id.user_barcode, R.id.user_zip })
            assertEquals(View.GONE, screen.findViewById(id).getVisibility());
        for (int id : new int[] { R.id.full_name_text, R.id.id_number_text, R.id.user_birthday, R.id.user_email, R.id.user_last_name })
            assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
    }

    @Test
    public void datePickersKeepTheirRules() throws Exception {
        NewUserActivity screen = open();
        // Tomorrow serves as a birthday that must be refused: after it the field is still empty.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);

        screen.findViewById(R.id.user_birthday).performClick();
        DatePickerDialog.OnDateSetListener birthday = shadowOf((DatePickerDialog) ShadowDatePickerDialog.getLatestDialog()).getOnDateSetListenerCallback();
        // The listener is called directly, so a null DatePicker is enough.
        birthday.onDateSet(null, tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        assertEquals("", text(screen, R.id.user_birthday));
        // Month 4 counts from zero and means May, so the field reads 17/5/1990.
        birthday.onDateSet(null, 1990, 4, 17);
        assertEquals("17/5/1990", text(screen, R.id.user_birthday));

        screen.findViewById(R.id.expiration_text).performClick();
        DatePickerDialog.OnDateSetListener expiration = shadowOf((DatePickerDialog) ShadowDatePickerDialog.getLatestDialog()).getOnDateSetListenerCallback();
        // A past expiry is accepted: month 0 is January, giving "2/1/2001" after the label.
        expiration.onDateSet(null, 2001, 0, 2);
        assertEquals(screen.getString(R.string.expiration) + ": 2/1/2001", text(screen, R.id.expiration_text));

        screen.findViewById(R.id.forever_button).performClick();
        assertEquals(screen.getString(R.string.expiration) + ": " + screen.getString(R.string.forever), text(screen, R.id.expiration_text));
    }

    @Test
    public void photoIsCroppedAndSentWithTheMember() throws Exception {
        NewUserActivity screen = open();
        // The picker is started for a result; the test takes that intent and answers it itself
        // rather than running the picker.
        screen.findViewById(R.id.camera_button).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(GetFromCameraGallery.class.getName(), picker.getComponent().getClassName());
        // A real 600x600 JPEG is written because the activity decodes the file whose path comes
        // back in the "IMAGE_FILE_PATH" extra.
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "face.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A RESULT_OK with the path makes the activity start CropActivity next, which the
        // following lines pick up.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("IMAGE_FILE_PATH", photo.getPath()));

        Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        // The crop screen is built from the intent NewUserActivity sent, so it gets whatever
        // extras that activity put in it.
        CropActivity cropScreen = Robolectric.buildActivity(CropActivity.class, crop).setup().get();
        cropScreen.findViewById(R.id.crop_button).performClick();
        // The group's 300x400 ratio takes a 450x600 part, then the width is brought to 200.
        assertEquals(200, AppState.bannerBitmap.getWidth());
        // Scaling 450x600 to width 200 gives 600 × 200 / 450 = 266.67, so the expected 266 means
        // the height is truncated.
        assertEquals(266, AppState.bannerBitmap.getHeight());
        // The result carries no data, so the cropped image reaches NewUserActivity only through
        // AppState.bannerBitmap.
        shadowOf(screen).receiveResult(crop, shadowOf(cropScreen).getResultCode(), null);

        ((EditText) screen.findViewById(R.id.full_name_text)).setText("Tal");
        screen.findViewById(R.id.generate_button).performClick();
        waitFor(() -> text(screen, R.id.password_text).length() > 0);
        // Decoding the sent "Picture" gives 200x266 rather than 600x600, which shows the cropped
        // bitmap is what was uploaded.
        byte[] sent = Base64.decode(lastMember().getString("Picture"), Base64.DEFAULT);
        Bitmap received = BitmapFactory.decodeByteArray(sent, 0, sent.length);
        assertEquals(200, received.getWidth());
        assertEquals(266, received.getHeight());
    }

    @Test
    public void generateErrorIsShown() throws Exception {
        NewUserActivity screen = open();
        // Joinable is switched off after the screen is open, so only the generate request meets
        // it, and the server answers with an error.
        server.group().put("Joinable", "0");
        screen.findViewById(R.id.generate_button).performClick();
        // The latest toast is null until one appears, so waiting on it waits for the error reply.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Server Error : The group takes no new members", ShadowToast.getTextOfLatestToast());
        // After the error the password field stays empty, and any dialog shown during the request
        // is gone or hidden.
        assertEquals("", text(screen, R.id.password_text));
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }
}
