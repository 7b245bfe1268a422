/*
 * Builds the form for registering a new user and asks the server client for that user's code.
 * onCreate reads AppState.apiClient to choose which fields and whether the camera button are
 * shown, wires the buttons and pre-fills the expiration; it finishes at once if apiClient is null.
 * showDatePicker stores its target field and two flags in fields that the dialog callback reads
 * later. A picture goes to CropActivity through AppState.logoBitmap and comes back from
 * AppState.bannerBitmap into photo. The generate button reads every field, converts dates with
 * formatDate and passes them with photo to generatePassword on a BackgroundLoader.
 */
package com.calteno;

import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.calteno.utils.GetFromCameraGallery;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Callable;

public class NewUserActivity extends AppCompatActivity {

	/**
	 * Views shown and hidden together by the edit-details button; the visibility of the first
	 * entry decides the state applied to all of them.
	 */
	private View[] detailViews;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    final int requestCamera = 1;
    final int requestGallery = 2;
    final int requestCrop = 3;

    /**
     * Path of the picture returned by the camera/gallery activity.
     */
    private File imageFile;
    /**
     * Picture sent to generatePassword; after a successful crop it holds the cropped bitmap, and
     * it is null if no picture was returned.
     */
    private Bitmap photo = null;

    /**
     * Converts a d/m/y field, optionally prefixed by a label that ends in a space, into
     * year-month-day for the server. Example: "Expiration: 5/3/2025" keeps "5/3/2025" after the
     * first space, then becomes "2025-3-5"; parts are not zero-padded. Text that does not split
     * into exactly three slash-separated parts, such as an empty field, yields "0000-00-00".
     */
    private String formatDate(EditText in){
        String date;
        // Only the text after the first space is kept, so the label itself must not contain a
        // space or the date part is cut in the wrong place.
        if (in.getText().toString().contains(" "))
            date = in.getText().toString().substring(in.getText().toString().indexOf(" ")+1);
        else
            date = in.getText().toString();

        String[] parts = date.split("/");

        if (parts.length == 3)
            date = parts[2]+"-"+parts[1]+"-"+parts[0];
        else date = "0000-00-00";

        return date;
    }

    /**
     * Target field and flags of the picker opened most recently; the dialog callback reads these
     * fields when a date is set, so opening a second picker before the first returns sends the
     * first result to the second field.
     */
    private EditText dateField;
    private boolean allowAnyDate;
    private boolean useExpiryOffset;
    /**
     * useExpiryOffset marks the expiration field: the written text gets the label prefix, and an
     * empty field opens at today plus getValidationTime months. allowAnyDate lifts the rule that
     * other dates must not lie in the future.
     */
    private void showDatePicker(EditText viewToSet, boolean useExpiryOffset, boolean allowAnyDate){
        dateField = viewToSet;
        this.useExpiryOffset = useExpiryOffset;
        this.allowAnyDate = allowAnyDate;

        // indexOf gives -1 when there is no space, so the +1 starts the substring at 0 and keeps
        // the whole text.
        String date = dateField.getText().toString().substring(dateField.getText().toString().indexOf(" ")+1);

        int mDay;
        int mMonth;
        int mYear;
        String[] parts = date.split("/");
        // A stored d/m/y date reopens the picker on that date; Calendar months are zero-based,
        // hence the -1 here and the +1 when the text is written back.
        if (parts.length == 3){
            mDay = Integer.valueOf(parts[0]);
            mMonth = Integer.valueOf(parts[1])-1;
            mYear = Integer.valueOf(parts[2]);
        } else {
            final Calendar c = Calendar.getInstance();
            // Example: a validation time of 12 opens the picker one year after today.
            if (this.useExpiryOffset)
                c.add(Calendar.MONTH, AppState.apiClient.getValidationTime());

            mDay = c.get(Calendar.DAY_OF_MONTH);
            mMonth = c.get(Calendar.MONTH);
            mYear = c.get(Calendar.YEAR);
        }

        // Launch Date Picker Dialog
        DatePickerDialog dpd = new DatePickerDialog(NewUserActivity.this,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {

                        // selected keeps the current time of day and is created before now, so
                        // picking today gives a moment no later than now.
                        Calendar selected = Calendar.getInstance();
                        final Calendar now = Calendar.getInstance();
                        selected.set(year, monthOfYear, dayOfMonth);
                        // Display Selected date in textbox
                        if (NewUserActivity.this.useExpiryOffset){
                            // The expiration text is written with the localized expiration label,
                            // which formatDate and showDatePicker strip again at the first space;
                            // onCreate opens this picker with allowAnyDate true, so every choice
                            // is accepted here.
                            if (NewUserActivity.this.allowAnyDate || !selected.before(now) || now.before(selected))
                                dateField.setText(getResources().getString(R.string.expiration) + ": " + dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
                        } else {
                            // selected.before(now) and !now.before(selected) both mean the date is
                            // not after now, so a future birthday or anniversary is ignored and
                            // the field keeps its old text, while the join date, opened with
                            // allowAnyDate, accepts any date.
                            if (NewUserActivity.this.allowAnyDate || selected.before(now) || !now.before(selected))
                                dateField.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
                        }
                    }
                }, mYear, mMonth, mDay);
        dpd.show();
    }

    /**
     * False when the face picture location starts with "0,", which also hides the camera button.
     */
    boolean cameraEnabled;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // requestCamera and requestCrop must stay final ints set from literals so they can be
            // used as case labels.
            case requestCamera:
                // A cancelled camera/gallery activity leaves photo and imageFile unchanged.
                if (resultCode == RESULT_OK) {
                    // The image path comes back in the "IMAGE_FILE_PATH" extra. The decoded bitmap,
                    // once cropped, is what generatePassword sends; photo stays null until a
                    // picture is returned.
                    imageFile = new File(data.getStringExtra("IMAGE_FILE_PATH"));
                    photo = BitmapFactory.decodeFile(imageFile.getPath());
                    hasPhoto = true;
                    // The photo is cropped to the group's picture size; the crop replaces it.
                    AppState.logoBitmap = photo;
                    startActivityForResult(new Intent(this, CropActivity.class), requestCrop);
                }
                break;
            // A cancelled crop leaves the uncropped decoded picture in photo.
            case requestCrop:
                if (resultCode == RESULT_OK)
                    photo = AppState.bannerBitmap;
                break;
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_user);

        AppState.setupTitleBar(this, null, null);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The result is set to OK up front, so leaving by back, by the up arrow or by the early
        // finish below all report RESULT_OK.
        setResult(RESULT_OK);

        // Everything below reads apiClient, so without it the activity closes before any view is
        // wired.
        if (AppState.apiClient == null){
            finish();
            return;
        }

		// Order matters only for the first entry, whose visibility drives the toggle in
		// editDetailsButton.
		detailViews = new View[]{
                findViewById(R.id.full_name_text),
                findViewById(R.id.id_number_text),
                findViewById(R.id.user_birthday),
                findViewById(R.id.user_anniversary),
                findViewById(R.id.user_phone),
                findViewById(R.id.user_email),
                findViewById(R.id.user_gender),
                findViewById(R.id.user_barcode),
                findViewById(R.id.user_joinDateEditable),
                findViewById(R.id.user_noteShown),
                findViewById(R.id.user_last_name),
                findViewById(R.id.user_addr1),
                findViewById(R.id.user_addr2),
                findViewById(R.id.user_zip),
                findViewById(R.id.user_note2),
                findViewById(R.id.user_group_text),
                findViewById(R.id.expiration_text)
        };

        requiredFields = new ArrayList<>();
        cameraEnabled = !AppState.apiClient.getUserFacePicLoc().startsWith("0,");

        if (!cameraEnabled){
            findViewById(R.id.camera_button).setVisibility(View.INVISIBLE);
        }

        // Each following field is hidden with GONE when its location from apiClient starts with
        // "0:" (or equals "0" for birthday, anniversary, phone and email); otherwise its EditText
        // is added to requiredFields.
        if (!AppState.apiClient.getUserNameLoc().startsWith("0:"))
            requiredFields.add((EditText) findViewById(R.id.full_name_text));
        else findViewById(R.id.full_name_text).setVisibility(View.GONE);

        if (!AppState.apiClient.getIdCardLoc().startsWith("0:"))
            requiredFields.add((EditText) findViewById(R.id.id_number_text));
        else findViewById(R.id.id_number_text).setVisibility(View.GONE);

        if (!AppState.apiClient.getUserBirthdayLoc().equals("0"))
            requiredFields.add((EditText) findViewById(R.id.user_birthday));
        else findViewById(R.id.user_birthday).setVisibility(View.GONE);

        if (!AppState.apiClient.getUserAnniversaryLoc().equals("0"))
            requiredFields.add((EditText) findViewById(R.id.user_anniversary));
        else findViewById(R.id.user_anniversary).setVisibility(View.GONE);

        if (!AppState.apiClient.getUserPhoneLoc().equals("0"))
            requiredFields.add((EditText) findViewById(R.id.user_phone));
        else findViewById(R.id.user_phone).setVisibility(View.GONE);

        if (!AppState.apiClient.getUserEmailLoc().equals("0"))
            requiredFields.add((EditText) findViewById(R.id.user_email));
        else findViewById(R.id.user_email).setVisibility(View.GONE);

        if (!AppState.apiClient.getUserBarcodeLoc().startsWith("0:"))
            requiredFields.add((EditText) findViewById(R.id.user_barcode));
        else findViewById(R.id.user_barcode).setVisibility(View.GONE);

        if (!AppState.apiClient.getUserJoinDateEditableLoc().startsWith("0:"))
            requiredFields.add((EditText) findViewById(R.id.user_joinDateEditable));
        else findViewById(R.id.user_joinDateEditable).setVisibility(View.GONE);

        if (!AppState.apiClient.getUserNoteShownLoc().startsWith("0:"))
            requiredFields.add((EditText) findViewById(R.id.user_noteShown));
        else findViewById(R.id.user_noteShown).setVisibility(View.GONE);

        if (!AppState.apiClient.getUserLastNameEditableLoc().startsWith("0:"))
            requiredFields.add((EditText) findViewById(R.id.user_last_name));
        else findViewById(R.id.user_last_name).setVisibility(View.GONE);

        if (!AppState.apiClient.getUserAddr1EditableLoc().startsWith("0:"))
            requiredFields.add((EditText) findViewById(R.id.user_addr1));
        else findViewById(R.id.user_addr1).setVisibility(View.GONE);

        if (!AppState.apiClient.getUserAddr2EditableLoc().startsWith("0:"))
            requiredFields.add((EditText) findViewById(R.id.user_addr2));
        else findViewById(R.id.user_addr2).setVisibility(View.GONE);

        if (!AppState.apiClient.getUserZipEditableLoc().startsWith("0:"))
            requiredFields.add((EditText) findViewById(R.id.user_zip));
        else findViewById(R.id.user_zip).setVisibility(View.GONE);

        if (!AppState.apiClient.getUserNote2EditableLoc().startsWith("0:"))
            requiredFields.add((EditText) findViewById(R.id.user_note2));
        else findViewById(R.id.user_note2).setVisibility(View.GONE);

        // Gender is never added to requiredFields; only its visibility depends on the location.
        if (!AppState.apiClient.getUserGenderLoc().equals("0")){ //males or females
            findViewById(R.id.user_gender).setVisibility(View.VISIBLE);
        } else findViewById(R.id.user_gender).setVisibility(View.GONE);

        // Tapping the gender label clears both radio buttons, which makes generate send gender
        // "0".
        findViewById(R.id.tv_gender_static).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RadioButton)findViewById(R.id.user_gender_male)).setChecked(false);
                ((RadioButton)findViewById(R.id.user_gender_female)).setChecked(false);
            }
        });

        findViewById(R.id.generate_button).setEnabled(true);

        // A validation time of 0 starts the expiration as forever; otherwise it starts that many
        // months after today, in the same label-prefixed d/m/y form the picker writes.
        if (AppState.apiClient.getValidationTime() != 0){
            final Calendar c = Calendar.getInstance();
            c.add(Calendar.MONTH, AppState.apiClient.getValidationTime());
            ((EditText)findViewById(R.id.expiration_text)).setText(getResources().getString(R.string.expiration) + ": " + c.get(Calendar.DAY_OF_MONTH) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.YEAR));
        } else {
            ((EditText)findViewById(R.id.expiration_text)).setText(getResources().getString(R.string.expiration) + ": " + getResources().getString(R.string.forever));
        }

        // Picker flags per field: expiration (offset, any date), birthday and anniversary (no
        // offset, not in the future), join date (no offset, any date).
        findViewById(R.id.expiration_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker((EditText) v, true, true);
            }
        });
        findViewById(R.id.user_birthday).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker((EditText)v, false, false);
            }
        });
        findViewById(R.id.user_anniversary).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker((EditText)v, false, false);
            }
        });
        findViewById(R.id.user_joinDateEditable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker((EditText)v, false, true);
            }
        });
        // Resets the expiration to the same forever text that onCreate uses when the validation
        // time is 0.
        findViewById(R.id.forever_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText)findViewById(R.id.expiration_text)).setText(getResources().getString(R.string.expiration) + ": " + getResources().getString(R.string.forever));
            }
        });

        findViewById(R.id.editDetailsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle uses INVISIBLE rather than GONE, so hidden views keep their layout
                // space, and it applies to every listed view, including those onCreate set to
                // GONE.
                int visibility = (detailViews[0].getVisibility() == View.VISIBLE) ? View.INVISIBLE : View.VISIBLE;
                for (int i = 0; i < detailViews.length; i++){
                    detailViews[i].setVisibility(visibility);
                }
            }
        });

        // Its result arrives in onActivityResult under requestCamera, which then starts the crop
        // step.
        findViewById(R.id.camera_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent galleryIntent = new Intent(NewUserActivity.this,
                        GetFromCameraGallery.class);
                startActivityForResult(galleryIntent, requestCamera);
            }
        });

        findViewById(R.id.generate_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The Callable in the array produces the server reply, and compute then
                    // handles it as result.
                    new BackgroundLoader(NewUserActivity.this, new ResultCallable() {
                        @Override
                        public Void compute() {
                            // result is cast to String, the type the Callable below returns.
                            String output = (String) result;

                            // Replies starting with "Server Error : " or "Android Error : " appear
                            // as a toast and leave the password field unchanged; any other reply
                            // is shown as the code.
                            if (output.startsWith("Server Error : ") || output.startsWith("Android Error : "))
                                Toast.makeText(NewUserActivity.this, output, Toast.LENGTH_LONG).show();
                            else ((EditText) findViewById(R.id.password_text)).setText("" + output);
                            return null;
                        }

                        // call only delegates to compute.
                        @Override
                        public Object call() {
                            return compute();
                        }
                    }).execute(new Callable[]{new Callable<String>() {
                        @Override
                        public String call() {
                            String name = ((EditText) findViewById(R.id.full_name_text)).getText().toString();
                            String id = ((EditText) findViewById(R.id.id_number_text)).getText().toString();
                            // Dates go through formatDate, so an empty date field is sent as
                            // "0000-00-00".
                            String birthday = formatDate((EditText) findViewById(R.id.user_birthday));
                            String anniversary = formatDate((EditText) findViewById(R.id.user_anniversary));
                            String barcode = ((EditText) findViewById(R.id.user_barcode)).getText().toString();
                            String joinDate = formatDate((EditText)findViewById(R.id.user_joinDateEditable));
                            String noteShown = ((EditText) findViewById(R.id.user_noteShown)).getText().toString();
                            String lastName = ((EditText) findViewById(R.id.user_last_name)).getText().toString();
                            String address1 = ((EditText) findViewById(R.id.user_addr1)).getText().toString();
                            String address2 = ((EditText) findViewById(R.id.user_addr2)).getText().toString();
                            String zip = ((EditText) findViewById(R.id.user_zip)).getText().toString();
                            String noteInternal = ((EditText) findViewById(R.id.user_note2)).getText().toString();
                            String phone = ((EditText) findViewById(R.id.user_phone)).getText().toString();
                            String email = ((EditText) findViewById(R.id.user_email)).getText().toString();
                            // Male maps to "1", female to "2", neither checked to "0".
                            String gender = ((RadioButton) findViewById(R.id.user_gender_male)).isChecked() ? "1" : (((RadioButton) findViewById(R.id.user_gender_female)).isChecked() ? "2" : "0");
                            String friendId = ((EditText) findViewById(R.id.user_group_text)).getText().toString();
                            // The expiration field holds its label prefix, which formatDate drops
                            // before sending.
                            String expiration = formatDate((EditText) findViewById(R.id.expiration_text));

                            // photo is null unless a picture came back from the camera/gallery
                            // step.
                            return AppState.apiClient.generatePassword(photo, name, id, birthday, anniversary, phone, email, barcode, joinDate, noteShown, lastName, address1, address2, zip, noteInternal, gender, friendId, expiration);
                        }
                    }});
                } catch (Exception e){
                    // Exceptions raised while starting the loader are only printed; the user sees
                    // no message.
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.password_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a non-empty code is copied, under the clip label "Code".
                if (!((EditText) findViewById(R.id.password_text)).getText().toString().equals("")) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Code", ((EditText) findViewById(R.id.password_text)).getText().toString());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(NewUserActivity.this, R.string.code_copied_to_clipboard, Toast.LENGTH_SHORT).show();
                }
            }
        });
	}
    /**
     * Filled in onCreate with the EditTexts of the fields whose location is configured.
     */
    ArrayList<EditText> requiredFields;

    /**
     * Set to true when a picture comes back from the camera/gallery step.
     */
    private boolean hasPhoto = false;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is displayed.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection by its id
		int id = item.getItemId();
		switch (id) {
		case R.id.action_settings:
			return true;
		// The up arrow enabled in onCreate closes the activity, which reports the RESULT_OK set
		// earlier.
		case android.R.id.home:
			finish();
			return true;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

}
