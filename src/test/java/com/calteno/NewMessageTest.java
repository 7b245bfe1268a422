/*
 * Tests the new-message screen from opening to sending: the summary and default expiry it shows,
 * the checks that refuse a send, the sub-group popup and attaching an image or a video. `open`
 * signs in and waits for the summary text, `pick` goes through the media choice dialog and hands
 * back a fake picker result, and `send` clicks send and waits for the toast. Video attachments
 * start the compression service, which `runCompression` runs by hand, and the result comes back to
 * the screen by local broadcast. Every screen is kept in `opened` so that `stopScreens` destroys
 * it after the test.
 */
package com.calteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calteno.classes.VideoResolutionChangerService;
import com.calteno.utils.GetFromCameraGallery;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A new message, with an image or a video. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewMessageTest extends AppTestBase {

    /**
     * Controllers are kept rather than only activities, because destroying a screen needs its
     * controller.
     */
    private final java.util.List<org.robolectric.android.controller.ActivityController<NewMessageActivity>> opened = new java.util.ArrayList<>();

    /** Destroys the screens, so that their compression receivers are unregistered. */
    @org.junit.After
    public void stopScreens() {
        // Each screen is paused, stopped and destroyed in that order, which walks it through a
        // normal lifecycle so its receivers are unregistered between tests.
        for (org.robolectric.android.controller.ActivityController<NewMessageActivity> controller : opened)
            controller.pause().stop().destroy();
    }

    private NewMessageActivity start() {
        opened.add(Robolectric.buildActivity(NewMessageActivity.class).setup());
        // The controller just added is the last in the list, and its activity is what the tests
        // use.
        return opened.get(opened.size() - 1).get();
    }

    private NewMessageActivity open() throws Exception {
        signIn();
        NewMessageActivity screen = start();
        // The summary text being non-empty is taken as the sign that the screen has loaded the
        // group's counts.
        waitFor(() -> text(screen, R.id.newMessageText).length() > 0);
        return screen;
    }


    /** Taps the media box, chooses image or video, and hands the picker's result back. */
    private static void pick(NewMessageActivity screen, boolean image, Intent result) {
        // Tapping the empty media box shows the image-or-video dialog, while tapping it with an
        // image attached opens the zoom screen.
        screen.findViewById(R.id.addPicOrVidMessageImageView).performClick();
        android.app.AlertDialog choice = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        choice.getButton(image ? android.app.AlertDialog.BUTTON_POSITIVE : android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the work posted by the dialog click before the started
        // picker is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(GetFromCameraGallery.class.getName(), picker.getComponent().getClassName());
        // The default is the opposite of `image`, so a missing extra fails the check instead of
        // passing by chance.
        assertEquals(image, picker.getBooleanExtra("IMAGE_NO_VIDEO", !image));
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, result);
    }

    private JSONObject lastMessage() throws Exception {
        // New messages are appended to the server's array, so the last entry is the one just sent.
        return server.data.getJSONArray("messages").getJSONObject(server.data.getJSONArray("messages").length() - 1);
    }

    private void send(NewMessageActivity screen) {
        screen.findViewById(R.id.sendButton).performClick();
        // Any toast ends the wait, so tests reset the toast shadow between sends or an earlier
        // toast would satisfy it at once.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void importantMessageIsSentAndTheScreenCloses() throws Exception {
        NewMessageActivity screen = open();
        // The summary interleaves the five fixed strings with the group's counts 0, 4, 1 and 3
        // from the server data.
        assertEquals(screen.getString(R.string.newmsg_text_1) + " 0 " + screen.getString(R.string.newmsg_text_2) + " 4 "
                + screen.getString(R.string.newmsg_text_3) + " 1 " + screen.getString(R.string.newmsg_text_4) + " 3 "
                + screen.getString(R.string.newmsg_text_5), text(screen, R.id.newMessageText));
        assertEquals("3", text(screen, R.id.everyoneNumber));
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.DAY_OF_MONTH, 30);
        // The default expiry is 30 days ahead, shown as day/month/year without zero padding, with
        // the calendar's zero-based month plus one.
        assertEquals(expiry.get(Calendar.DAY_OF_MONTH) + "/" + (expiry.get(Calendar.MONTH) + 1) + "/" + expiry.get(Calendar.YEAR), text(screen, R.id.dateTextBox));

        screen.findViewById(R.id.expDay).performClick();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDatePickerDialog.getLatestDialog();
        assertEquals(expiry.get(Calendar.DAY_OF_MONTH), shadowOf(picker).getDayOfMonth());
        // The listener gets a zero-based month, so 1 means February and the box shows "3/2/2030",
        // with "30" as the two-digit year in `expYear`.
        shadowOf(picker).getOnDateSetListenerCallback().onDateSet(null, 2030, 1, 3);
        assertEquals("3/2/2030", text(screen, R.id.dateTextBox));
        assertEquals("30", text(screen, R.id.expYear));

        ((EditText) screen.findViewById(R.id.titleTextBox)).setText("Rally");
        ((EditText) screen.findViewById(R.id.bodyTextBox)).setText("Sunday at ten");
        // Marking the message important and visible to future users must show up as `PNLevel` 2
        // and `ShowToFutureUsers` 1 on the server.
        screen.findViewById(R.id.important_text).performClick();
        screen.findViewById(R.id.showToFutureUsers).performClick();
        send(screen);
        assertEquals("Message Sent!", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());

        JSONObject sent = lastMessage();
        assertEquals("Rally", sent.getString("Title"));
        assertEquals(2, sent.getInt("PNLevel"));
        assertEquals(1, sent.getInt("ShowToFutureUsers"));
        // `GMRecipients` is the same 3 shown as the everyone count.
        assertEquals(3, sent.getInt("GMRecipients"));
        // The sent message must also head the app's cached message list.
        assertEquals("Rally", AppState.apiClient.getMessages()[0].getTitle());
    }

    @Test
    public void sendRefusesAnEmptyTitleAPastDateAndNoSubGroup() throws Exception {
        NewMessageActivity screen = open();
        send(screen);
        // The validation toast ends with a newline, so the message must match it exactly.
        assertEquals("Please enter a title\n", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        ((EditText) screen.findViewById(R.id.titleTextBox)).setText("Late");
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        ((TextView) screen.findViewById(R.id.dateTextBox)).setText(yesterday.get(Calendar.DAY_OF_MONTH) + "/" + (yesterday.get(Calendar.MONTH) + 1) + "/" + yesterday.get(Calendar.YEAR));
        send(screen);
        assertEquals("Date is invalid\n", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // Turning on sub-group mode on the server before opening a second screen makes it require
        // a chosen sub-group.
        server.group().put("IsMessagesSubGroups", 1);
        NewMessageActivity subGroupScreen = open();
        ((EditText) subGroupScreen.findViewById(R.id.titleTextBox)).setText("Juniors only");
        send(subGroupScreen);
        assertEquals(subGroupScreen.getString(R.string.please_select_atleast_one_subgroup), ShadowToast.getTextOfLatestToast());
        // The server still has only the two messages it started with, so none of the refused sends
        // reached it.
        assertEquals(2, server.data.getJSONArray("messages").length());

        // Cancel asks first.
        subGroupScreen.findViewById(R.id.cancelButton).performClick();
        android.app.AlertDialog sure = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // The cancel button only asks, and the screen must stay open until the positive button is
        // pressed.
        assertEquals(subGroupScreen.getString(R.string.you_sure), shadowOf(sure).getMessage().toString());
        assertEquals(false, subGroupScreen.isFinishing());
        sure.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(subGroupScreen::isFinishing);
    }

    @Test
    public void subGroupsChosenInThePopupAreSent() throws Exception {
        server.group().put("IsMessagesSubGroups", 1);
        signIn();
        // The sub-groups are set on the API client before the screen starts, so the screen reads
        // these two with two members each.
        AppState.apiClient.setSubGroups(new org.json.JSONArray("[{\"SubGroupId\":1,\"SubGroupName\":\"Juniors\",\"NumOfUsers\":2},{\"SubGroupId\":2,\"SubGroupName\":\"Seniors\",\"NumOfUsers\":2}]"));
        NewMessageActivity screen = start();
        waitFor(() -> text(screen, R.id.newMessageText).length() > 0);
        // The summary's last line names the sub-group "Seniors" with its member count of 2.
        assertTrue(text(screen, R.id.newMessageText).endsWith("\n2 חברים בקבוצת ׳Seniors׳"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.newMessage_tv_SubGroups).getVisibility());

        screen.findViewById(R.id.newMessage_tv_SubGroups).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        ListView list = (ListView) popup.findViewById(R.id.popupMulti_lv);
        popup.findViewById(R.id.popupMulti_tv_SelectAll).performClick();
        // Select all and deselect all change only the pending choice in `AppState`, which holds 2
        // and then 0.
        assertEquals(2, AppState.getPendingSubGroups().size());
        popup.findViewById(R.id.popupMulti_tv_DeselectAll).performClick();
        assertEquals(0, AppState.getPendingSubGroups().size());
        View seniors = list.getAdapter().getView(1, null, list);
        // Clicking row 1 adds Seniors to the pending set, and choose copies it into the chosen
        // set.
        list.performItemClick(seniors, 1, 0);
        popup.findViewById(R.id.popupMulti_tv_Choose).performClick();
        assertEquals(1, AppState.getChosenSubGroups().size());

        ((EditText) screen.findViewById(R.id.titleTextBox)).setText("Seniors ride");
        send(screen);
        assertEquals("Message Sent!", ShadowToast.getTextOfLatestToast());
        JSONObject sent = lastMessage();
        // In sub-group mode the message is sent with `PNLevel` 9999.
        assertEquals(9999, sent.getInt("PNLevel"));
        // Only the chosen sub-group's id 2 is sent, and the recipient count is its 2 members.
        assertEquals("[2]", sent.getJSONArray("subGroups").toString());
        assertEquals(2, sent.getInt("GMRecipients"));
    }

    @Test
    public void pickedImageShowsZoomsIsRemovedAndIsUploaded() throws Exception {
        NewMessageActivity screen = open();
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pick.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A small 40x30 JPEG is enough to check that the screen decodes the picked file, since
            // `zoomBitmap` gets its width.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent picked = new Intent().putExtra("IMAGE_FILE_PATH", image.getPath());
        pick(screen, true, picked);
        assertEquals(40, AppState.zoomBitmap.getWidth());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.removePicOrVidMessageImageView).getVisibility());

        screen.findViewById(R.id.addPicOrVidMessageImageView).performClick();
        // With an image attached, the media box opens the zoom screen instead of the choice
        // dialog.
        assertEquals(ZoomImageViewActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        screen.findViewById(R.id.removePicOrVidMessageImageView).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.removePicOrVidMessageImageView).getVisibility());

        // The image is picked again after its removal, so the send below uploads the second
        // attachment.
        pick(screen, true, picked);
        ((EditText) screen.findViewById(R.id.titleTextBox)).setText("With a picture");
        send(screen);
        assertEquals("Message Sent!", ShadowToast.getTextOfLatestToast());
        // The server keeps the upload under the new message's id, and its byte count must equal
        // the file's.
        assertEquals(image.length(), server.files.get(lastMessage().getInt("MessageID")).length);
    }

    private Intent videoResult(NewMessageActivity screen, long size) throws Exception {
        File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ride.mp4");
        try (RandomAccessFile file = new RandomAccessFile(video, "rw")) {
            // Setting the length makes a file of the given size without writing content, which is
            // enough for the size checks.
            file.setLength(size);
        }
        return new Intent().setData(Uri.fromFile(video));
    }

    /** Runs the compression service the screen started, as the system would. */
    private void runCompression(NewMessageActivity screen) {
        // The screen hands compression to `VideoResolutionChangerService` instead of compressing
        // the video itself.
        Intent started = shadowOf(screen).getNextStartedService();
        assertEquals(VideoResolutionChangerService.class.getName(), started.getComponent().getClassName());
        // Building the service with the started intent and calling `startCommand` runs the
        // compression in the test thread.
        Robolectric.buildService(VideoResolutionChangerService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void pickedVideoIsCompressedAndPlays() throws Exception {
        NewMessageActivity screen = open();
        pick(screen, false, videoResult(screen, 1000));
        // The spinner shows from the moment the video is picked until the compression result
        // reaches the screen.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.progressBar).getVisibility());
        runCompression(screen);
        waitFor(() -> screen.findViewById(R.id.progressBar).getVisibility() == View.GONE);

        screen.findViewById(R.id.addPicOrVidMessagePlayIconImageView).performClick();
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoView.class.getName(), play.getComponent().getClassName());
        // Playback uses the compressed copy, named "compressed_" plus the picked file's name.
        assertTrue(play.getStringExtra("videoPath").endsWith("compressed_ride.mp4"));
    }

    @Test
    public void videoOverTheLimitIsRefused() throws Exception {
        NewMessageActivity screen = open();
        // 10200001 bytes is over the size limit the screen enforces, while the 1000-byte file used
        // elsewhere is under it.
        pick(screen, false, videoResult(screen, 10200001));
        runCompression(screen);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.file_bigger_then_allowed), ShadowToast.getTextOfLatestToast());
        // A refused video leaves no attachment, so the remove button and the spinner are both
        // hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.removePicOrVidMessageImageView).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void compressionEndingAfterARemovalAFailureOrAStopIsHandled() throws Exception {
        // The video is removed while it is compressed: the result finds none and the spinner goes.
        NewMessageActivity removed = open();
        pick(removed, false, videoResult(removed, 1000));
        // The remove button is tapped before compression runs, so the result arrives with no video
        // attached.
        removed.findViewById(R.id.removePicOrVidMessageImageView).performClick();
        runCompression(removed);
        waitFor(() -> removed.findViewById(R.id.progressBar).getVisibility() == View.GONE);

        // The compression fails, here for a folder in the copy's place: the picked video is
        // size-checked, and refused for its size.
        NewMessageActivity failed = open();
        File blocked = new File(RuntimeEnvironment.getApplication().getFilesDir(), "compressed_ride.mp4");
        // A leftover file from the previous case is deleted before the folder is made in its
        // place.
        blocked.delete();
        blocked.mkdirs();
        // A file inside the folder keeps it non-empty, so it cannot be deleted or replaced by the
        // compressed copy.
        new File(blocked, "taken").createNewFile();
        pick(failed, false, videoResult(failed, 10200001));
        runCompression(failed);
        waitFor(() -> failed.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(failed.getString(R.string.file_bigger_then_allowed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, failed.findViewById(R.id.removePicOrVidMessageImageView).getVisibility());

        // The screen is stopped while the video is compressed: the result still reaches it.
        new File(blocked, "taken").delete();
        // The child is deleted first because `File.delete` cannot remove a folder that still has
        // contents.
        blocked.delete();
        NewMessageActivity stopped = open();
        pick(stopped, false, videoResult(stopped, 1000));
        // The last controller is this screen's, and pausing and stopping it shows whether the
        // result still reaches a screen that is not in front.
        opened.get(opened.size() - 1).pause().stop();
        boolean[] sent = { false };
        android.content.BroadcastReceiver listener = new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                sent[0] = true;
            }
        };
        // A second listener on the finish action shows when the service has broadcast its result,
        // since the stopped screen gives no sign of its own.
        LocalBroadcastManager.getInstance(stopped).registerReceiver(listener, new IntentFilter("com.calteno.VideoResolutionChangerService.COMPRESS_FINISH"));
        runCompression(stopped);
        waitFor(() -> sent[0]);
        LocalBroadcastManager.getInstance(stopped).unregisterReceiver(listener);
        // After restarting and resuming, the screen must show the compressed video as ready:
        // spinner gone and play icon shown.
        opened.get(opened.size() - 1).restart().resume();
        assertEquals(View.GONE, stopped.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, stopped.findViewById(R.id.addPicOrVidMessagePlayIconImageView).getVisibility());
    }

    @Test
    public void videoDocumentWithAPlainIdResolvesToItsFile() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        android.content.ContentValues row = new android.content.ContentValues();
        row.put(android.provider.MediaStore.Video.Media.DISPLAY_NAME, "ride.mp4");
        row.put(android.provider.MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // The row is inserted through the content resolver, so the media store gives it an id and
        // a file path.
        Uri stored = app.getContentResolver().insert(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        String path;
        try (android.database.Cursor cursor = app.getContentResolver().query(stored, null, null, null, null)) {
            cursor.moveToFirst();
            // The row's stored path is what the document URI below must resolve to.
            path = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Video.Media.DATA));
        }
        // A downloads document, whose id is the media row's id alone, with no "video:" before it.
        Uri document = Uri.parse("content://com.android.providers.downloads.documents/document/" + stored.getLastPathSegment());
        android.content.pm.ResolveInfo provider = new android.content.pm.ResolveInfo();
        provider.providerInfo = new android.content.pm.ProviderInfo();
        provider.providerInfo.authority = document.getAuthority();
        // Registering a provider with the document's authority for the documents interface makes
        // the platform treat this URI as a document URI.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(android.provider.DocumentsContract.PROVIDER_INTERFACE), provider);
        // An empty cursor for the document itself means the path can only come from looking up the
        // media row by its bare id.
        shadowOf(app.getContentResolver()).setCursor(document, new org.robolectric.fakes.RoboCursor());
        assertEquals(path, com.calteno.application.CalteNoApp.getRealPathFromUri(app, document));
    }

    @Test
    public void videoViewPlaysItsPathOrSaysItCannot() {
        VideoView empty = Robolectric.buildActivity(VideoView.class).setup().get();
        // Started without a "videoPath" extra, the player shows an error toast and finishes.
        assertEquals("Error loading video", ShadowToast.getTextOfLatestToast());
        assertTrue(empty.isFinishing());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoView.class).putExtra("videoPath", "/sdcard/ride.mp4");
        VideoView player = Robolectric.buildActivity(VideoView.class, intent).setup().get();
        // With the extra, the path goes straight to the layout's video view and the screen stays
        // open.
        assertEquals("/sdcard/ride.mp4", shadowOf((android.widget.VideoView) player.findViewById(R.id.videoView)).getVideoPath());
        assertEquals(false, player.isFinishing());
    }

    @Test
    public void zoomShowsTheZoomBitmap() {
        AppState.zoomBitmap = Bitmap.createBitmap(12, 8, Bitmap.Config.ARGB_8888);
        ZoomImageViewActivity screen = Robolectric.buildActivity(ZoomImageViewActivity.class).setup().get();
        android.widget.ImageView view = (android.widget.ImageView) screen.findViewById(R.id.zoomableImageView);
        assertNotNull(view.getDrawable());
        // The zoom screen shows the very bitmap object kept in `AppState.zoomBitmap`, not a copy
        // of it.
        assertEquals(AppState.zoomBitmap, ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap());
    }
}
