/*
 * Lets a user compose a group message with a title, body, expiry date, audience or subgroup choice
 * and one optional picture or video, then submits it through ServerTask. On creation it fills
 * member counts from the group report, sets the expiry to 30 days ahead and wires every button. In
 * subgroup mode the audience radios give way to a multi-select popup whose choices live in
 * AppState. Attachments arrive from the picker dialog through onActivityResult; videos go to
 * VideoResolutionChangerService and come back to onVideoCompressed by a local broadcast. The
 * mediaFile field is the one attachment state read by send, the play button and the size checks,
 * and resetMediaViews returns it and the preview to empty.
 */
package com.calteno;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calteno.application.CalteNoApp;
import com.calteno.classes.ClassInfo;
import com.calteno.classes.VideoResolutionChangerService;
import com.calteno.subgroups.ItemData;
import com.calteno.subgroups.MultiChoiceAdapter;
import com.calteno.utils.GetFromCameraGallery;
import com.calteno.utils.ServerResponse;
import com.calteno.utils.ServerTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewMessageActivity extends AppCompatActivity {

    /**
     * Offers an image or a video. The image button starts GetFromCameraGallery with IMAGE_NO_VIDEO
     * true under request code 1234, and the video button passes false under 4321. onActivityResult
     * branches on exactly these two codes, so changing one here means changing it there too.
     */
    private OnClickListener mediaPickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            new AlertDialog.Builder(NewMessageActivity.this).setTitle("תמונה/סירטון")
                    .setMessage("אנא בחר תמונה/סירטון")
                    .setPositiveButton("תמונה", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent cameraIntent = new Intent(NewMessageActivity.this, GetFromCameraGallery.class);
                            cameraIntent.putExtra("IMAGE_NO_VIDEO", true);
                            startActivityForResult(cameraIntent, 1234);
                            dialog.dismiss();
                        }
                    }).setNegativeButton("סירטון", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent cameraIntent = new Intent(NewMessageActivity.this, GetFromCameraGallery.class);
                            cameraIntent.putExtra("IMAGE_NO_VIDEO", false);
                            startActivityForResult(cameraIntent, 4321);
                            dialog.dismiss();
                        }
                    }).setIcon(android.R.drawable.ic_dialog_info).show();
        }
    };

    /**
     * Receives the compression result. It is registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver compressReceiver;
    /**
     * Built once in onCreate and reused. Each video pick adds the filePath extra and starts the
     * service with it, and onDestroy stops that same service.
     */
    private Intent compressIntent;
    /**
     * Holds the current attachment, or null when there is none. Send uploads its path, the play
     * buttons read it when tapped, and onVideoCompressed treats null as a video removed during
     * compression.
     */
    private File mediaFile = null;

    /**
     * Returns the attachment area to its empty state. It drops mediaFile, puts back the camera
     * icon and the picker listener in place of any zoom listener an image set, hides the remove
     * and play icons and clears the black video background. The remove button calls it, and so
     * does every path that rejects a file as too large.
     */
    private void resetMediaViews() {
        mediaFile = null;
        ((ImageView) findViewById(R.id.addPicOrVidMessageImageView)).setImageBitmap(null);
        ((ImageView) findViewById(R.id.addPicOrVidMessageImageView)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.camera_icon));
        findViewById(R.id.addPicOrVidMessageImageView).setOnClickListener(mediaPickListener);
        findViewById(R.id.addPicOrVidMessageImageView).setVisibility(View.VISIBLE);
        findViewById(R.id.removePicOrVidMessageImageView).setVisibility(View.GONE);
        findViewById(R.id.addPicOrVidMessageImageView).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        findViewById(R.id.addPicOrVidMessagePlayIconImageView).setVisibility(View.GONE);
    }

    /**
     * Handles the ServerResponse of a send. It hides the progress bar shown by the send button,
     * then either shows the error in a toast and keeps the screen open, or confirms and finishes.
     * An error means status DB_ERROR or a first array element that begins with one of the two
     * prefixes.
     */
    public void onMessageSent(ServerResponse response) {
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        try {
            JSONArray respArray = response.jsonArray;
            // An empty array yields the fallback Android Error, which lacks the " : " suffix. It
            // therefore matches neither prefix and counts as a success unless the status is
            // DB_ERROR.
            String errorString = respArray.optString(0, "Android Error");

            if (response.status.equals("DB_ERROR") || errorString.startsWith("Server Error : ")
                    || errorString.startsWith("Android Error : ")) {
                Toast.makeText(NewMessageActivity.this, errorString, Toast.LENGTH_LONG)
                        .show();
            } else {
                Toast.makeText(NewMessageActivity.this, "Message Sent!", Toast.LENGTH_LONG)
                        .show();
                NewMessageActivity.this.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(NewMessageActivity.this, "Error sending the message", Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Runs from the compression broadcast. A video removed while it was compressed leaves nothing
     * to do but hide the progress bar. The compressed file replaces the picked one only if it exists
     * and is non-empty. Otherwise the original is size-checked and kept.
     */
    public void onVideoCompressed(String fileCompressedPath) {
        // resetMediaViews sets mediaFile to null, so reaching here means the video was removed
        // while it was being compressed.
        if (mediaFile == null) {
            findViewById(R.id.progressBar).setVisibility(View.GONE);
            return;
        }

        Log.d("New Message", "imageVideoUserFile.getPath() = " + mediaFile.getPath() + " --- imageVideoUserFile.length() = "
                + mediaFile.length());

        File fileVideoCompressed = new File(fileCompressedPath);
        // A missing or zero-length output keeps the originally picked file.
        if (fileVideoCompressed.exists() && fileVideoCompressed.length() > 0) {
            Log.d("New Message", "fileVideoCompressed.getPath() = " + fileVideoCompressed.getPath()
                    + " --- fileVideoCompressed.length() = " + fileVideoCompressed.length());
            mediaFile = fileVideoCompressed;
        }

        // 10200000 bytes is about 9.73 MiB. The limit is checked after compression, so a large
        // pick that compresses below it is accepted.
        if (mediaFile.length() > 10200000) {
            Log.i("VIDEO FILE", "imageVideoUserFile.length() = " + mediaFile.length()
                    + " --- More then 10MB!");
            Toast.makeText(NewMessageActivity.this, R.string.file_bigger_then_allowed, Toast.LENGTH_SHORT)
                    .show();
            findViewById(R.id.progressBar).setVisibility(View.GONE);
            // The file is dropped entirely, so the user must pick again.
            resetMediaViews();
        } else {
            findViewById(R.id.progressBar).setVisibility(View.GONE);
            findViewById(R.id.addPicOrVidMessageImageView).setBackgroundColor(getResources()
                    .getColor(android.R.color.black));
            findViewById(R.id.addPicOrVidMessagePlayIconImageView).setVisibility(View.VISIBLE);
            // The listener reads mediaFile only when tapped, so it plays the compressed file
            // whenever one replaced the pick.
            findViewById(R.id.addPicOrVidMessagePlayIconImageView).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent videoIntent = new Intent(NewMessageActivity.this,
                            VideoView.class);
                    videoIntent.putExtra("videoPath", mediaFile.getPath());
                    startActivity(videoIntent);
                }
            });
        }
    }

    /**
     * Takes the picker result for both request codes. An image is decoded and shown at once. A
     * video is shown as a black tile with a play icon and handed to compression, which returns
     * early so that its size check waits for onVideoCompressed. The existence and size check at
     * the end runs for images, for a failed service start and for any other result, against
     * whatever mediaFile holds at that moment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled image pick leaves any earlier attachment and its preview untouched.
        if (requestCode == 1234) {
            if (resultCode == RESULT_OK) {
                // GetFromCameraGallery returns the image as a file path in the IMAGE_FILE_PATH
                // extra.
                mediaFile = new File(data.getStringExtra("IMAGE_FILE_PATH"));
                Log.d("New Message", "image.getPath() = " + mediaFile.getPath());

                // AppState.zoomBitmap holds the decoded image; the zoom intent below carries no
                // path.
                AppState.zoomBitmap = BitmapFactory.decodeFile(mediaFile.getPath());
                // Hiding the play icon matters when an image replaces an earlier video.
                findViewById(R.id.removePicOrVidMessageImageView).setVisibility(View.VISIBLE);
                findViewById(R.id.addPicOrVidMessagePlayIconImageView).setVisibility(View.GONE);
                findViewById(R.id.addPicOrVidMessageImageView).setVisibility(View.VISIBLE);

                ((ImageView) findViewById(R.id.addPicOrVidMessageImageView)).setImageResource(0);
                ((ImageView) findViewById(R.id.addPicOrVidMessageImageView)).setImageBitmap(null);
                ((ImageView) findViewById(R.id.addPicOrVidMessageImageView)).setImageBitmap(AppState.zoomBitmap);
                // This listener replaces the picker listener, so once an image is attached a tap
                // zooms instead of offering a new pick. resetMediaViews restores the picker.
                findViewById(R.id.addPicOrVidMessageImageView).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(NewMessageActivity.this, ZoomImageViewActivity.class);
                        startActivity(intent);
                    }
                });

            }
        } else if (requestCode == 4321 && resultCode == RESULT_OK) {
            // The video comes back as a content Uri, which CalteNoApp.getRealPathFromUri turns
            // into a file path.
            Uri videoUri = data.getData();
            mediaFile = new File(CalteNoApp.getRealPathFromUri(this, videoUri));
            findViewById(R.id.removePicOrVidMessageImageView).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.addPicOrVidMessageImageView)).setImageBitmap(null);
            ((ImageView) findViewById(R.id.addPicOrVidMessageImageView)).setImageResource(0);
            findViewById(R.id.addPicOrVidMessageImageView).setBackgroundColor(getResources()
                    .getColor(android.R.color.black));
            findViewById(R.id.addPicOrVidMessagePlayIconImageView).setVisibility(View.VISIBLE);
            // Lets the video be played before compression ends. onVideoCompressed sets an
            // equivalent listener again once the result is within the limit.
            findViewById(R.id.addPicOrVidMessagePlayIconImageView).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent videoIntent = new Intent(NewMessageActivity.this,
                            VideoView.class);
                    videoIntent.putExtra("videoPath", mediaFile.getPath());
                    startActivity(videoIntent);
                }
            });
            // The progress bar stays visible until the broadcast reaches onVideoCompressed, which
            // hides it on each of its paths.
            try {
                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                compressIntent.putExtra("filePath", mediaFile.getPath());
                startService(compressIntent);
                // Returning skips the check below, because onVideoCompressed runs it on the final
                // file.
                return;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        if (mediaFile != null) {
            // A missing file only raises a toast. mediaFile still points at it, and the preview
            // stays.
            if (mediaFile.exists() == false) {
                Toast.makeText(NewMessageActivity.this, R.string.file_not_found, Toast.LENGTH_SHORT)
                        .show();
            } else if (mediaFile.length() > 10200000) {
                Log.i("VIDEO FILE", "imageVideoUserFile.length() = " + mediaFile.length());
                Toast.makeText(NewMessageActivity.this, R.string.file_bigger_then_allowed, Toast.LENGTH_SHORT)
                        .show();
                resetMediaViews();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_message);
        AppState.setupTitleBar(this, null, null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The caller receives RESULT_OK however this screen finishes, since nothing later changes
        // the result.
        setResult(RESULT_OK);
        // Created here, before any pick can happen, because onActivityResult and onDestroy both
        // use it.
        compressIntent = new Intent(this, VideoResolutionChangerService.class);
        compressReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String fileCompressedOrErrorPath = intent
                        .getStringExtra("com.calteno.VideoResolutionChangerService.COMPRESS_RESULT");
                // The service reports either the compressed file path or the literal ERROR in the
                // COMPRESS_RESULT extra.
                if (fileCompressedOrErrorPath.equals("ERROR")) {
                    Toast.makeText(NewMessageActivity.this, R.string.error, Toast.LENGTH_SHORT)
                            .show();
                    // With no compressed file, the picked video is size-checked and kept.
                    onVideoCompressed("");
                } else {
                    onVideoCompressed(fileCompressedOrErrorPath);
                }
            }
        };
        // Registered for the screen's whole life, so a result sent while it is stopped still arrives.
        LocalBroadcastManager.getInstance(this).registerReceiver(compressReceiver,
                new IntentFilter("com.calteno.VideoResolutionChangerService.COMPRESS_FINISH"));

        findViewById(R.id.titleTextBox).requestFocus();

        try {
            // The Callable given to execute authenticates and returns the group report. The
            // ResultCallable reads that report from result as a JSONObject and fills in the counts
            // and the summary text. A missing key makes getInt throw a JSONException out of call.
            new BackgroundLoader(this, new ResultCallable() {

                @Override
                public Void call() throws JSONException {
                    // everyoneNumber shows HighMembers plus LowMembers, so 3 and 5 show 8.
                    // highNumber shows HighMembers alone.
                    JSONObject resultJson = (JSONObject) result;
                    ((TextView) findViewById(R.id.everyoneNumber)).setText("" + (resultJson.getInt("HighMembers") + resultJson.getInt("LowMembers")));
                    ((TextView) findViewById(R.id.highNumber)).setText("" + (resultJson.getInt("HighMembers")));

                    // Without subgroups, the summary joins five string resources with the monthly
                    // message count, the total, the low count and the high-plus-low count. With
                    // subgroups it stops after the third resource and appends one line per
                    // subgroup.
                    if (!AppState.apiClient.isMessagesSubGroups()) {
                        ((TextView) findViewById(R.id.newMessageText)).setText(getResources()
                                .getString(R.string.newmsg_text_1)
                                + " " + resultJson.getInt("GMsMonth") + " "
                                + getResources().getString(R.string.newmsg_text_2) + " "
                                + resultJson.getInt("TotalMembers") + " "
                                + getResources().getString(R.string.newmsg_text_3) + " "
                                + resultJson.getInt("LowMembers") + " "
                                + getResources().getString(R.string.newmsg_text_4) + " "
                                + (resultJson.getInt("HighMembers") + resultJson.getInt("LowMembers"))
                                + " "
                                + getResources().getString(R.string.newmsg_text_5));
                    } else {
                        // Each subgroup adds a newline, its NumOfUsers, a fixed phrase and its
                        // SubGroupName in quotes. optString gives an empty string for a missing
                        // key.
                        String text = "";
                        for (int i = 0; i < AppState.apiClient.getSubGroups().length(); i++) {
                            text += "\n" + AppState.apiClient.getSubGroups().optJSONObject(i).optString("NumOfUsers")
                                    + " חברים בקבוצת ׳"
                                    + AppState.apiClient.getSubGroups().optJSONObject(i)
                                    .optString("SubGroupName") + "׳";
                        }
                        ((TextView) findViewById(R.id.newMessageText)).setText(getResources()
                                .getString(R.string.newmsg_text_1)
                                + " " + resultJson.getInt("GMsMonth") + " "
                                + getResources().getString(R.string.newmsg_text_2) + " "
                                + resultJson.getInt("TotalMembers") + " "
                                + getResources().getString(R.string.newmsg_text_3) + text);
                    }

                    return null;
                }
            }).execute(new Callable() {

                @Override
                public Object call() {
                    // Authenticates with AppState.session before requesting the report, in that
                    // order.
                    AppState.apiClient.authenticate(AppState.session);
                    return AppState.apiClient.getGroupReport();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The default expiry is 30 days ahead, and Calendar.add rolls the month and year over as
        // needed.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 30);

        ((TextView) findViewById(R.id.dateTextBox)).setText(calendar
                .get(Calendar.DAY_OF_MONTH)
                + "/"
                + (calendar.get(Calendar.MONTH) + 1)
                + "/"
                + calendar.get(Calendar.YEAR));

        ((TextView) findViewById(R.id.expYear)).setText(("" + calendar.get(Calendar.YEAR))
                .substring(2));
        ((TextView) findViewById(R.id.expMonth)).setText("" + (calendar.get(Calendar.MONTH) + 1));
        ((TextView) findViewById(R.id.expDay)).setText("" + calendar.get(Calendar.DAY_OF_MONTH));

        OnClickListener dateListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // onCreate and onDateSet write dateTextBox as day/month/year without zero padding,
                // so the split yields the day, month and year in that order. The month is made
                // zero-based for the dialog.
                String[] dateParts = ((TextView) (findViewById(R.id.dateTextBox))).getText().toString()
                        .split("/");
                DatePickerDialog dp = new DatePickerDialog(NewMessageActivity.this,
                        new DatePickerDialog.OnDateSetListener() {

                            // Keeps the full date and the three short fields in step. monthOfYear
                            // is zero-based, hence the +1, and substring(2) keeps the last two
                            // digits of a four-digit year.
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                ((TextView) (findViewById(R.id.dateTextBox))).setText(dayOfMonth + "/"
                                        + (monthOfYear + 1) + "/" + year);
                                ((TextView) findViewById(R.id.expYear)).setText(("" + year).substring(2));
                                ((TextView) findViewById(R.id.expMonth)).setText("" + (monthOfYear + 1));
                                ((TextView) findViewById(R.id.expDay)).setText("" + dayOfMonth);
                            }
                        }, Integer.valueOf(dateParts[2]), Integer.valueOf(dateParts[1]) - 1,
                        Integer.valueOf(dateParts[0]));

                dp.show();

            }
        };

        // Only the three short fields open the picker. dateTextBox itself gets no listener here.
        findViewById(R.id.expYear).setOnClickListener(dateListener);
        findViewById(R.id.expMonth).setOnClickListener(dateListener);
        findViewById(R.id.expDay).setOnClickListener(dateListener);

        // Selects the everyone radio. Send chooses PNLevel from the yes/no tags, not from the
        // drawables.
        OnClickListener importantListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                ((ImageView) findViewById(R.id.radio_everyone)).setImageDrawable(getResources()
                        .getDrawable(R.drawable.radio_true));
                findViewById(R.id.radio_everyone).setTag("yes");
                ((ImageView) findViewById(R.id.radio_high)).setImageDrawable(getResources()
                        .getDrawable(R.drawable.radio_false));
                findViewById(R.id.radio_high).setTag("no");
            }
        };

        // Mirror of importantListener: marks radio_high yes and radio_everyone no.
        OnClickListener regularListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                ((ImageView) findViewById(R.id.radio_high)).setImageDrawable(getResources()
                        .getDrawable(R.drawable.radio_true));
                findViewById(R.id.radio_high).setTag("yes");
                ((ImageView) findViewById(R.id.radio_everyone)).setImageDrawable(getResources()
                        .getDrawable(R.drawable.radio_false));
                findViewById(R.id.radio_everyone).setTag("no");
            }
        };

        findViewById(R.id.radio_everyone).setOnClickListener(importantListener);
        findViewById(R.id.radio_high).setOnClickListener(regularListener);
        findViewById(R.id.important_text).setOnClickListener(importantListener);
        findViewById(R.id.regular_text).setOnClickListener(regularListener);

        // With focusable-in-touch-mode off, the first tap fires the click instead of only taking
        // focus.
        findViewById(R.id.radio_everyone).setFocusableInTouchMode(false);
        findViewById(R.id.radio_high).setFocusableInTouchMode(false);
        findViewById(R.id.important_text).setFocusableInTouchMode(false);
        findViewById(R.id.regular_text).setFocusableInTouchMode(false);

        // Asks for confirmation before discarding the draft. The no button does nothing beyond
        // closing the dialog.
        findViewById(R.id.cancelButton).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(NewMessageActivity.this).setTitle("Alert")
                        .setMessage(R.string.you_sure)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                NewMessageActivity.this.finish();
                            }
                        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        });

        ((Button) findViewById(R.id.cancelButton)).setPaintFlags(((Button) findViewById(R.id.cancelButton)).getPaintFlags()
                | Paint.UNDERLINE_TEXT_FLAG);

        // Validates the title and expiry date, builds the message JSON and passes it to ServerTask
        // together with the attachment path. The progress bar shown here is hidden again in
        // onMessageSent.
        findViewById(R.id.sendButton).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String errors = "";
                if (((TextView) findViewById(R.id.titleTextBox)).getText().toString().isEmpty()) {
                    errors += "" + "Please enter a title\n";
                }
                Calendar now = Calendar.getInstance();
                Calendar future = Calendar.getInstance();
                String[] dateParts = ((TextView) findViewById(R.id.dateTextBox)).getText().toString()
                        .split("/");
                // set changes only the year, month and day, so future keeps the current time of
                // day. Picking today gives a moment at or just after now and passes, while any
                // earlier day fails.
                future.set(Integer.valueOf(dateParts[2]), Integer.valueOf(dateParts[1]) - 1,
                        Integer.valueOf(dateParts[0]));
                if (future.before(now) && !now.before(future)) {
                    errors += "" + "Date is invalid\n";
                }

                // Both problems can be reported together, one per line.
                if (!errors.equals("")) {
                    Toast.makeText(NewMessageActivity.this, errors, Toast.LENGTH_LONG).show();
                } else {
                    try {

                        JSONObject jsonMsg = new JSONObject();

                        // Shift both dates from local time to UTC
                        int MilliReduction = TimeZone.getDefault().getOffset(now.getTimeInMillis());
                        // The offset is taken at now's instant and applied to both calendars. With
                        // an offset of 7200000 ms, 14:30 local becomes 12:30, and 01:00 local
                        // becomes 23:00 of the previous day, which changes the date written below.
                        now.add(Calendar.MILLISECOND, MilliReduction * -1);
                        future.add(Calendar.MILLISECOND, MilliReduction * -1);

                        jsonMsg.put("MessageID", 0);
                        jsonMsg.put("GroupID", AppState.apiClient.getGroupId());
                        jsonMsg.put("HogID", AppState.session.getHogId());
                        if (AppState.apiClient.isMessagesSubGroups()) {
                            // Subgroup mode sends the string 9999, while normal mode sends the
                            // number 2 or 1.
                            jsonMsg.put("PNLevel", "9999");
                        } else {
                            // Sends 2 when radio_everyone's tag is yes. If neither radio was
                            // clicked, the tag is null and String.valueOf gives "null", so the
                            // level is 1.
                            jsonMsg.put("PNLevel", String
                                    .valueOf(findViewById(R.id.radio_everyone).getTag()).equals("yes") ? 2 : 1);
                        }
                        jsonMsg.put("Title", ((TextView) findViewById(R.id.titleTextBox)).getText()
                                .toString());
                        jsonMsg.put("Body", ((TextView) findViewById(R.id.bodyTextBox)).getText()
                                .toString());
                        // DateSent and StartDate hold the same UTC-shifted now in the form
                        // year-M-d HH:mm:ss. Hour, minute and second are padded to two digits, but
                        // the month and day are not.
                        jsonMsg.put("DateSent", now.get(Calendar.YEAR) + "-"
                                + (now.get(Calendar.MONTH) + 1) + "-"
                                + now.get(Calendar.DAY_OF_MONTH) + " "
                                + (now.get(Calendar.HOUR_OF_DAY) < 10 ? "0" + now.get(Calendar.HOUR_OF_DAY) : now.get(Calendar.HOUR_OF_DAY)) + ":"
                                + (now.get(Calendar.MINUTE) < 10 ? "0" + now.get(Calendar.MINUTE) : now.get(Calendar.MINUTE)) + ":"
                                + (now.get(Calendar.SECOND) < 10 ? "0" + now.get(Calendar.SECOND) : now.get(Calendar.SECOND)));
                        jsonMsg.put("StartDate", now.get(Calendar.YEAR) + "-"
                                + (now.get(Calendar.MONTH) + 1) + "-"
                                + now.get(Calendar.DAY_OF_MONTH) + " "
                                + (now.get(Calendar.HOUR_OF_DAY) < 10 ? "0" + now.get(Calendar.HOUR_OF_DAY) : now.get(Calendar.HOUR_OF_DAY)) + ":"
                                + (now.get(Calendar.MINUTE) < 10 ? "0" + now.get(Calendar.MINUTE) : now.get(Calendar.MINUTE)) + ":"
                                + (now.get(Calendar.SECOND) < 10 ? "0" + now.get(Calendar.SECOND) : now.get(Calendar.SECOND)));
                        // EndDate takes its date from future but its time of day from now, so the
                        // message ends at the send time of day on the chosen date.
                        jsonMsg.put("EndDate", future.get(Calendar.YEAR) + "-"
                                + (future.get(Calendar.MONTH) + 1) + "-"
                                + future.get(Calendar.DAY_OF_MONTH) + " "
                                + (now.get(Calendar.HOUR_OF_DAY) < 10 ? "0" + now.get(Calendar.HOUR_OF_DAY) : now.get(Calendar.HOUR_OF_DAY)) + ":"
                                + (now.get(Calendar.MINUTE) < 10 ? "0" + now.get(Calendar.MINUTE) : now.get(Calendar.MINUTE)) + ":"
                                + (now.get(Calendar.SECOND) < 10 ? "0" + now.get(Calendar.SECOND) : now.get(Calendar.SECOND)));
                        jsonMsg.put("GMRecipients", 0);
                        jsonMsg.put("PNRecipients", 0);
                        // The checkbox is sent as 1 or 0.
                        jsonMsg.put("ShowToFutureUsers", ((CheckBox) findViewById(R.id.showToFutureUsers)).isChecked() ? 1
                                : 0);

                        if (AppState.apiClient.isMessagesSubGroups()) {
                            // Returning here leaves the progress bar hidden, because it is shown
                            // only further down.
                            if (AppState.getChosenSubGroups().size() == 0) {
                                Toast.makeText(NewMessageActivity.this, R.string.please_select_atleast_one_subgroup, Toast.LENGTH_SHORT)
                                        .show();
                                return;
                            }
                            JSONArray jsonArray = new JSONArray();
                            for (int i = 0; i < AppState.getChosenSubGroups().size(); i++) {
                                // Only the classId values go to the server; the names stay in
                                // ClassInfo.
                                jsonArray.put(AppState.getChosenSubGroups().get(i).classId);
                            }
                            jsonMsg.put("subGroups", jsonArray);
                        } else {
                            // Without subgroups the key is still sent, as an empty string.
                            jsonMsg.put("subGroups", "");
                        }

                        // The JSON passes through GroupMessage and is sent as the string its
                        // toJson returns.
                        GroupMessage message = new GroupMessage(jsonMsg);

                        // An empty path means the message has no attachment.
                        String imagePath = mediaFile != null ? mediaFile.getPath() : "";

                        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                        ServerTask task = new ServerTask(NewMessageActivity.this);
                        task.mode = 0;
                        // The task receives the JSON text first and the attachment path second.
                        task.execute(message.toJson().toString(), imagePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // The screen starts in pick mode. An image result later replaces this listener.
        findViewById(R.id.addPicOrVidMessageImageView).setOnClickListener(mediaPickListener);

        findViewById(R.id.removePicOrVidMessageImageView).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                resetMediaViews();
            }
        });

        // Subgroup mode hides the audience row, where INVISIBLE keeps its space, and shows the
        // link that opens the subgroup popup.
        if (AppState.apiClient.isMessagesSubGroups()) {

            findViewById(R.id.toLayout).setVisibility(View.INVISIBLE);
            findViewById(R.id.newMessage_tv_SubGroups).setVisibility(View.VISIBLE);

            findViewById(R.id.newMessage_tv_SubGroups).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A new dialog and adapter are built on every tap, listing each subgroup from
                    // apiClient by name and id.
                    final Dialog dialog = new Dialog(NewMessageActivity.this,
                            android.R.style.Theme_Translucent_NoTitleBar);
                    dialog.setContentView(R.layout.popup_multiple_selection);
                    dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                    final ListView listView = (ListView) dialog.findViewById(R.id.popupMulti_lv);
                    TextView choose = (TextView) dialog.findViewById(R.id.popupMulti_tv_Choose);
                    final TextView selectAll = (TextView) dialog.findViewById(R.id.popupMulti_tv_SelectAll);
                    final TextView deselectAll = (TextView) dialog.findViewById(R.id.popupMulti_tv_DeselectAll);

                    ItemData[] ids = new ItemData[AppState.apiClient.getSubGroups().length()];

                    // The dialog edits a copy held in AppState's pending sub-groups. Only "choose"
                    // copies it back into the chosen ones, so dismissing any other way discards the
                    // edits.
                    AppState.setPendingSubGroups(new ArrayList<ClassInfo>(AppState.getChosenSubGroups()));
                    final MultiChoiceAdapter adapterMulti;
                    for (int i = 0; i < AppState.apiClient.getSubGroups().length(); i++) {
                        JSONObject obj = AppState.apiClient.getSubGroups().optJSONObject(i);
                        ItemData itemData = new ItemData();
                        itemData.itemName = obj.optString("SubGroupName");
                        itemData.itemId = obj.optString("SubGroupId");
                        ids[i] = itemData;
                    }
                    adapterMulti = new MultiChoiceAdapter(NewMessageActivity.this, ids);
                    listView.setAdapter(adapterMulti);
                    listView.setOnItemClickListener(new OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                            // Toggles the tapped subgroup in the pending list by numeric id. It
                            // removes the first match, or adds a new ClassInfo built from the
                            // row's TAG_NAME and TAG_ID tags when none matched.
                            boolean flagged = false;
                            String tag = view.findViewById(R.id.itemPopupMulti_tv).getTag(R.id.TAG_NAME)
                                    .toString();
                            String tagId = view.findViewById(R.id.itemPopupMulti_tv).getTag(R.id.TAG_ID)
                                    .toString();
                            for (int i = 0; i < AppState.getPendingSubGroups().size(); i++) {
                                if (AppState.getPendingSubGroups().get(i).classId == Integer.parseInt(tagId)) {
                                    AppState.getPendingSubGroups().remove(i);
                                    flagged = true;
                                    break;
                                }
                            }
                            if (!flagged) {
                                AppState.getPendingSubGroups().add(new ClassInfo(tag, Integer.parseInt(tagId)));
                            }
                            adapterMulti.notifyDataSetChanged();
                        }
                    });

                    selectAll.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Adds every adapter item whose id is not already pending, comparing
                            // classId as a string against itemId. Repeated taps therefore add no
                            // duplicates, and existing entries keep their order.
                            for (int i = 0; i < adapterMulti.getCount(); i++) {
                                boolean exists = false;
                                itemLoop: for (int j = 0; j < AppState.getPendingSubGroups().size(); j++) {
                                    if (String.valueOf(AppState.getPendingSubGroups().get(j).classId)
                                            .equals(((ItemData) (adapterMulti.getItem(i))).itemId)) {
                                        exists = true;
                                        break itemLoop;
                                    }
                                }
                                if (!exists) {
                                    AppState.getPendingSubGroups().add(new ClassInfo(((ItemData) (adapterMulti.getItem(i))).itemName,
                                            Integer.parseInt(((ItemData) (adapterMulti.getItem(i))).itemId)));
                                }
                            }
                            adapterMulti.notifyDataSetChanged();
                        }
                    });

                    deselectAll.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Clears only the pending copy; the chosen list stays unchanged until
                            // choose is tapped.
                            AppState.getPendingSubGroups().clear();
                            adapterMulti.notifyDataSetChanged();
                        }
                    });

                    choose.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Copies into a new list, so later popup edits to the pending list do
                            // not touch the chosen one.
                            AppState.setChosenSubGroups(new ArrayList<ClassInfo>(AppState.getPendingSubGroups()));
                            dialog.dismiss();
                        }
                    });

                    dialog.setOnDismissListener(new OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface d) {
                        }
                    });

                    dialog.show();
                }
            });
        }

        // Clears any selection left in AppState, so each new message starts with no subgroups. This
        // runs before any popup can be opened.
        AppState.setChosenSubGroups(new ArrayList<ClassInfo>());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate, so a late compression result cannot
        // reach a destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(compressReceiver);
        try {
            // Stops the compression service if it is still running; a failure is only logged.
            stopService(compressIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // action_settings is consumed with no action.
            case R.id.action_settings:
                break;
            // The up arrow enabled in onCreate just finishes, like cancel but without its
            // confirmation.
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
