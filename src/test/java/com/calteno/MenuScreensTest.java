/*
 * Covers the screens reached from the dashboard menu: the activity log, sub-group settings, the
 * group's QR code and the licences page. Each test signs in or opens the dashboard through the
 * base class, builds the screen with Robolectric, then waits with `waitFor` for its server calls
 * to land in the views. Server-side state is read and changed through `server.data`, and
 * client-side state through the shared `AppState`. The last test points the app at a socket that
 * never answers to show that a timed-out sub-group request is sent again.
 */
package com.calteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The activity log, sub-group settings, the group's QR code and the licences. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuScreensTest extends AppTestBase {


    @Test
    public void activityLogListsPromotionChangesButNotComments() throws Exception {
        signIn();
        // A points change for user 101 is made through the same API the app uses, so the log has
        // an entry produced by it.
        JSONObject promo = Promo.getUserPromo(AppState.session, 101);
        assertEquals("true", Promo.updatePromo(AppState.session, promo.put("Points", 2)));

        LogActivity screen = Robolectric.buildActivity(LogActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.activity_log_list);
        waitFor(() -> list.getAdapter() != null);
        // Two rows are expected, this points change and a max-points entry, and the message
        // comments in the server data must not appear.
        assertEquals(2, list.getAdapter().getCount());

        View change = list.getAdapter().getView(0, null, list);
        assertEquals("manager", text(change, R.id.log_admin));
        assertEquals(screen.getString(R.string.removed), text(change, R.id.log_add_remove));
        // The row shows 3 points removed rather than the new value 2, so the log amount is the
        // size of the change.
        assertEquals("3", text(change, R.id.log_amount));
        assertEquals(screen.getString(R.string.points), text(change, R.id.log_type));
        assertEquals(screen.getString(R.string.user) + " 101", text(change, R.id.log_user));

        View maxPoints = list.getAdapter().getView(1, null, list);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The server stores the time in UTC, and the row must show it in the device's own zone as
        // day/month/year and 24-hour time.
        String local = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(utc.parse("2016-04-02 09:16:00"));
        // Date and time are separate views, joined with a space here to match the single formatted
        // string.
        assertEquals(local, text(maxPoints, R.id.log_date) + " " + text(maxPoints, R.id.log_time));
        assertEquals(screen.getString(R.string.added), text(maxPoints, R.id.log_add_remove));
        assertEquals("10", text(maxPoints, R.id.log_amount));
        assertEquals(screen.getString(R.string.max_points), text(maxPoints, R.id.log_user));
    }

    @Test
    public void subGroupSettingsReachTheServerAndTheDashboard() throws Exception {
        MainActivity main = dashboard();
        main.getSupportActionBar().getCustomView().findViewById(R.id.settings).performClick();
        // The settings screen is opened for a result, which is later handed back to the dashboard
        // so it reloads the group.
        main.leftMenuDialog.findViewById(R.id.settings_item).performClick();
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.settings_subgroups_list);
        // The group starts with two sub-groups in the list.
        assertEquals(2, list.getAdapter().getCount());

        screen.findViewById(R.id.settings_subgroups_mode).performClick();
        // Ticking the mode box must reach the server as the group's `IsMessagesSubGroups` flag set
        // to 1.
        waitFor(() -> server.data.optJSONObject("group").optInt("IsMessagesSubGroups") == 1);

        ((EditText) screen.findViewById(R.id.settings_subgroup_name)).setText("Veterans");
        screen.findViewById(R.id.settings_add_subgroup).performClick();
        // Adding "Veterans" makes a third row once the server has accepted it.
        waitFor(() -> list.getAdapter().getCount() == 3);

        list.performItemClick(null, 0, 0);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(edit).getView()).setText("Cadets");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The rename is checked in the cached list held by `AppState.apiClient`, not only in the
        // screen.
        waitFor(() -> "Cadets".equals(AppState.apiClient.getSubGroups().optJSONObject(0).optString("SubGroupName")));

        list.performItemClick(null, 1, 0);
        // The negative button of the item dialog deletes the sub-group, taking the list and the
        // server back to two.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(2, server.data.getJSONArray("subGroups").length());

        // A sub-group the server no longer has: its error is shown and nothing changes.
        server.data.getJSONArray("subGroups").remove(0);
        list.performItemClick(null, 0, 0);
        // The first row still names the sub-group just removed on the server, so confirming its
        // rename must fail.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unknown sub-group", ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getAdapter().getCount());

        // Back on the dashboard the group reloads in sub-group mode with the changed names.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Handing `RESULT_OK` back to the dashboard is what makes it reload, so the new name
        // appears only after this.
        shadowOf(main).receiveResult(open, android.app.Activity.RESULT_OK, null);
        waitFor(() -> text(main.getWindow().getDecorView(), R.id.main_tv_TextData).contains("Veterans"));
        // The scroll view that holds the group's text must be visible once the dashboard is in
        // sub-group mode.
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_sv_TextData).getVisibility());
        assertTrue(((CheckBox) screen.findViewById(R.id.settings_subgroups_mode)).isChecked());
    }

    @Test
    public void qrCodeImageDecodesToTheGroupsBarcode() throws Exception {
        signIn();
        QRCodeActivity screen = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
        ImageView image = (ImageView) screen.findViewById(R.id.qrcode_image);
        waitFor(() -> image.getDrawable() != null);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // The pixels are copied out as ARGB ints because zxing's `RGBLuminanceSource` reads that
        // layout.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        // Decoding the shown image with zxing proves the picture itself encodes the group's
        // barcode string, not just that an image was set.
        assertEquals("CALTENO-A03C-7", new QRCodeReader().decode(binary).getText());
    }

    @Test
    public void qrCodeErrorIsShown() throws Exception {
        signIn();
        // Changing the group's id makes the QR request fail, and the screen must show the app's
        // generic error string.
        server.group().put("GroupID", 8);
        Robolectric.buildActivity(QRCodeActivity.class).setup();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void licencesShowTheServersHtml() throws Exception {
        // '%' and '#' reach the page as they are, not as URL escapes and a fragment.
        server.data.put("licenses", server.data.getString("licenses").replace("</p>", " 100% free, #1.</p>"));
        LicensesActivity screen = Robolectric.buildActivity(LicensesActivity.class).setup().get();
        WebView web = (WebView) screen.findViewById(R.id.webView);
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        // The page must be loaded with the exact HTML from the server and the `text/html` type.
        assertEquals(server.data.getString("licenses"), shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertEquals("text/html", shadowOf(web).getLastLoadDataWithBaseURL().mimeType);
    }

    @Test
    public void aSubGroupChangeWhoseRequestTimesOutIsSentAgain() throws Exception {
        signIn();
        // The screen is opened while the server property still points at the normal server, so its
        // initial load succeeds.
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The first request goes to a server that takes it and never answers; the next to the stand-in.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The app reads its server address from this system property, so the next request goes
            // to the silent socket.
            System.setProperty("calteno.server", "http://127.0.0.1:" + silent.getLocalPort());
            screen.findViewById(R.id.settings_subgroups_mode).performClick();
            // The accept timeout makes the test fail after ten seconds instead of hanging if no
            // request arrives.
            silent.setSoTimeout(10000);
            try (Socket first = silent.accept()) {
                // The address is switched back while the first connection is still held open, so
                // the retry after the client's own timeout reaches the working server.
                System.setProperty("calteno.server", server.address());
                // The flag can only become 1 through the second attempt, since the first
                // connection never gets an answer.
                waitFor(() -> server.data.optJSONObject("group").optInt("IsMessagesSubGroups") == 1);
            }
        }
        // The sub-groups are read again afterwards, which shows the screen's state is still usable
        // after the retry.
        waitFor(() -> AppState.apiClient.getSubGroups().length() == 2);
    }
}
