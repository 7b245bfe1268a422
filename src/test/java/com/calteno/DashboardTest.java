package com.calteno;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The dashboard. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends AppTestBase {


    /** A message sent now, opened by three members. */
    private void sendTodaysMessage() throws Exception {
        // The dates are written in UTC, so the message counts as sent this month and today
        // whatever the machine's time zone.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String now = utc.format(new Date());
        // The message belongs to group 7 and has three entries in Opens, which the dashboard shows
        // as the last message's count.
        server.data.getJSONArray("messages").put(new JSONObject().put("MessageID", 3).put("GroupID", 7).put("HogID", 1)
                .put("PNLevel", 2).put("Title", "Today").put("Body", "b").put("DateSent", now).put("StartDate", now)
                .put("EndDate", now).put("GMRecipients", 3).put("PNRecipients", 3).put("ShowToFutureUsers", 0)
                .put("subGroups", new JSONArray()).put("Opens", new JSONArray("[1, 4, 50]")));
    }

    @Test
    public void dashboardShowsTheGroupsCountsChartAndMenu() throws Exception {
        sendTodaysMessage();
        MainActivity main = dashboard();

        // The title joins the app name and the group name from the server.
        assertEquals("CalteNo - Harbour Riders", main.getTitle().toString());
        assertEquals("1", text(main, R.id.msgmonth_text));
        assertEquals("1", text(main, R.id.msgday_text));
        assertEquals("3", text(main, R.id.lastmsg_text));
        assertEquals("4", text(main, R.id.total_text));
        assertArrayEquals(new int[] { 2, 1, 1 }, AppState.chartValues);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_ll_PieData).getVisibility());
        assertEquals(main.getString(R.string.update_promotion_points), ((Button) main.findViewById(R.id.promotionButton)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.messages_pane).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.users_pane).getVisibility());
        // With no Threshold set, no alert is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The settings icon in the custom title bar opens the left menu dialog.
        main.getSupportActionBar().getCustomView().findViewById(R.id.settings).performClick();
        assertTrue(main.leftMenuDialog.isShowing());
        assertEquals("1.0", text(main.leftMenuDialog.findViewById(R.id.versionNumber)));
        assertEquals("Harbour Riders", text(main.leftMenuDialog.findViewById(R.id.group_name)));
        assertEquals(View.VISIBLE, main.leftMenuDialog.findViewById(R.id.addhog_item).getVisibility());

        main.findViewById(R.id.messagesButton).performClick();
        // The messages button starts its screen for a result.
        assertEquals(MessagesActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void rightsHideTheUsersPaneAndTheAddManagerItem() {
        // With no session, the dashboard signs in from the remembered writer.
        AppState.session = null;
        remember("writer", "harbour2");
        MainActivity main = launchDashboard();
        assertEquals(View.VISIBLE, main.findViewById(R.id.messages_pane).getVisibility());
        // The writer's rights hide the users pane and the add-manager menu item.
        assertEquals(View.GONE, main.findViewById(R.id.users_pane).getVisibility());
        assertEquals(View.GONE, main.leftMenuDialog.findViewById(R.id.addhog_item).getVisibility());
    }

    @Test
    public void aHogThatCannotSendSeesNoMessagesPane() throws Exception {
        // Entry 1 is the writer, and its right is stored as the string "0".
        server.data.getJSONArray("hogs").getJSONObject(1).put("CanSendMessages", "0");
        remember("writer", "harbour2");
        MainActivity main = launchDashboard();
        assertEquals(View.GONE, main.findViewById(R.id.messages_pane).getVisibility());
    }

    @Test
    public void aClosedGroupGreysTheNewUserButton() throws Exception {
        server.group().put("Joinable", "0");
        MainActivity main = dashboard();
        android.widget.ImageView newUser = (android.widget.ImageView) main.findViewById(R.id.newUserButton);
        // The button has a colour filter, and performClick returning false shows it has no click
        // listener.
        assertTrue(newUser.getColorFilter() != null);
        assertEquals(false, newUser.performClick());
    }

    @Test
    public void thresholdAlertShowsOnceWhenTheMonthsCountReachesIt() throws Exception {
        // A threshold of 1 is reached by the one message sent this month.
        server.group().put("Threshold", 1);
        sendTodaysMessage();
        dashboard();
        android.app.AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.threshold), shadowOf(alert).getMessage().toString());
        alert.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the alert leads to hasProfile being set, which the wait relies on.
        waitFor(() -> AppState.hasProfile);

        ShadowAlertDialog.reset();
        // Launching again shows no alert, so it appears only once.
        launchDashboard();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void promotionButtonNamesTicketsOrRenewal() throws Exception {
        // Type 1 changes the button to tickets. The later zero ticket count changes it to renewal,
        // because the second launch reads the changed data.
        server.data.getJSONObject("promo").put("Type", 1);
        MainActivity main = dashboard();
        assertEquals(main.getString(R.string.update_promotion_tickets), ((Button) main.findViewById(R.id.promotionButton)).getText().toString());

        server.data.getJSONObject("promo").put("TicketNumber", 0);
        MainActivity again = launchDashboard();
        assertEquals(main.getString(R.string.renew_membership), ((Button) again.findViewById(R.id.promotionButton)).getText().toString());
    }

    @Test
    public void subGroupModeShowsTheSubGroupsInsteadOfThePie() throws Exception {
        // In sub-group mode, the pie is replaced by a text summary whose first line gives the
        // member total.
        server.group().put("IsMessagesSubGroups", 1);
        MainActivity main = dashboard();
        assertEquals(View.GONE, main.findViewById(R.id.main_ll_PieData).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_sv_TextData).getVisibility());
        String text = text(main, R.id.main_tv_TextData);
        assertTrue(text, text.startsWith(main.getString(R.string.mainmsg_text_1) + " 4 " + main.getString(R.string.mainmsg_text_2)));
        assertTrue(text, text.contains("2 \u05d7\u05d1\u05e8\u05d9\u05dd \u05d1\u05e7\u05d1\u05d5\u05e6\u05ea \u05f3Juniors\u05f3"));
        // No chart values are computed in this mode.
        assertNull(AppState.chartValues);
    }

    @Test
    public void menuTappedBeforeTheDashboardHasLoadedWaitsForIt() {
        remember("manager", "harbour1");
        // Left from the screen before, as when the dashboard is recreated.
        AppState.isOffline = true;
        final MainActivity main;
        // The stand-in answers nothing while its lock is held, so the load is still out.
        synchronized (server) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.getSupportActionBar().getCustomView().findViewById(R.id.settings).performClick();
        }
        // Once the load ends the menu dialog exists, and a second tap shows it.
        waitFor(() -> main.leftMenuDialog != null);
        main.getSupportActionBar().getCustomView().findViewById(R.id.settings).performClick();
        assertTrue(main.leftMenuDialog.isShowing());
    }

    @Test
    public void groupDataMissingAKeyIsRefused() throws Exception {
        server.group().remove("GroupName");
        // getGroup checks the group data and throws when a key is missing.
        assertThrows(IllegalArgumentException.class, () -> new Hog("manager", "harbour1").getGroup());
    }
}
