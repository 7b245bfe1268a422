/*
 * Robolectric tests of the messages list, a single message's report and the users report, all
 * filled from the test server after signIn. Each screen loads its data asynchronously, so the
 * tests wait for a field or a chart to fill before they assert. Tapping a list row stores the
 * message in AppState.selectedMessage and starts MessageReportActivity. The report test sets that
 * field itself before building the report. The adapter test checks that a reused row view shows
 * the message it was bound to last, even when the load for its earlier message has also finished.
 */
package com.calteno;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The messages list, a message's report and the users report. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest extends AppTestBase {


    @Test
    public void messagesListShowsEachMessageAndOpensItsReport() throws Exception {
        signIn();
        MessagesActivity screen = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.messages_list);
        // The adapter is set only once the messages have loaded, so waiting for it keeps
        // getAdapter() from being null below.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());

        // Rows are built with no convertView; position 0 holds the newest message, whose id is 2.
        View newest = list.getAdapter().getView(0, null, list);
        View oldest = list.getAdapter().getView(1, null, list);
        // A row's view count fills in a later load, so both rows are awaited before any of their
        // fields are read.
        waitFor(() -> text(newest, R.id.viewsText).length() > 0 && text(oldest, R.id.viewsText).length() > 0);
        assertEquals("2", text(newest, R.id.messageID));
        assertEquals("Night ride", text(newest, R.id.subjectText));
        assertEquals("3 " + screen.getString(R.string.views), text(newest, R.id.viewsText));
        assertEquals("writer", text(newest, R.id.hogName));
        // The newest message, which expires in 2030, gets the expiration label; the 2016 one gets
        // the expired label.
        assertEquals(screen.getString(R.string.expiration), text(newest, R.id.expiredText));
        assertTrue(text(newest, R.id.expDate).endsWith("/2030"));
        assertEquals("1", text(oldest, R.id.messageID));
        assertEquals("manager", text(oldest, R.id.hogName));
        assertEquals(screen.getString(R.string.expired), text(oldest, R.id.expiredText));
        assertTrue(text(oldest, R.id.startDateText).endsWith("/03/2016"));

        // The tap must both start the report and set AppState.selectedMessage to the tapped row's
        // message, id 2.
        newest.findViewById(R.id.itemLayout).performClick();
        assertEquals(MessageReportActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, AppState.selectedMessage.getMessageId());
    }

    @Test
    public void aRowReusedBeforeItsLoadIsBackShowsOnlyItsNewMessage() throws Exception {
        signIn();
        // The activity serves here only as the adapter's context; the adapter is built by hand
        // from the API client's messages.
        AddHOGActivity screen = Robolectric.buildActivity(AddHOGActivity.class).setup().get();
        MessageListAdapter adapter = new MessageListAdapter(screen, R.layout.list_item, new ArrayList<GroupMessage>(Arrays.asList(AppState.apiClient.getMessages())));
        // The same row view is bound to position 0 and then reused for position 1 before either
        // load has delivered.
        View row = adapter.getView(0, null, null);
        adapter.getView(1, row, null);
        // Both loads are back before their results run; the first result the row shows is its
        // new message's.
        awaitBackgroundTasks();
        // Runs main-looper tasks one at a time, at most 20, and stops as soon as the views text
        // fills; the first value shown must already be position 1's, so a stale result for
        // position 0 fails the asserts.
        for (int i = 0; i < 20 && text(row, R.id.viewsText).isEmpty(); i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("manager", text(row, R.id.hogName));
        // Four views and the manager name belong to the message at position 1, not to the newest
        // message with its three views.
        assertEquals("4 " + screen.getString(R.string.views), text(row, R.id.viewsText));
        assertEquals("Season opening", text(row, R.id.subjectText));
    }

    @Test
    public void messageReportShowsViewsBarsAndDetails() throws Exception {
        signIn();
        // Sets the message as a tap in the list would, before the report is built.
        AppState.selectedMessage = AppState.apiClient.getMessages()[0];
        MessageReportActivity screen = Robolectric.buildActivity(MessageReportActivity.class).setup().get();
        waitFor(() -> text(screen.getWindow().getDecorView(), R.id.msg_views).length() > 0);

        View root = screen.getWindow().getDecorView();
        assertEquals("3 " + screen.getString(R.string.views), text(root, R.id.msg_views));
        assertEquals("writer", text(root, R.id.msg_hog));
        LinearLayout chart = (LinearLayout) screen.findViewById(R.id.msg_chart);
        // The four bars sit at the even indices 0, 2, 4 and 6, with other children in between, so
        // bar i is getChildAt(i * 2) and its first child carries the width.
        assertEquals(7, chart.getChildCount());
        // Read times 1, 2 and 8 seconds: two in the first bucket, one in the second.
        int[] widths = new int[4];
        for (int i = 0; i < 4; i++)
            widths[i] = ((LinearLayout) chart.getChildAt(i * 2)).getChildAt(0).getLayoutParams().width;
        // Each read in a bucket adds 110: two reads give 220 and one gives 110, while empty
        // buckets keep WRAP_CONTENT.
        assertArrayEquals(new int[] { 220, 110, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT }, widths);
        assertEquals("Night ride", text(root, R.id.msg_title));
        assertEquals("Meet at the lighthouse, 21:00.", text(root, R.id.msg_body));
        // The mask keeps only the horizontal gravity, so left alignment is checked whatever the
        // vertical gravity is.
        assertEquals(Gravity.LEFT, ((TextView) screen.findViewById(R.id.msg_body)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertTrue(text(root, R.id.msg_exp).endsWith("/2030"));
        assertEquals(screen.getString(R.string.regular_message), text(root, R.id.msg_importance));
        assertEquals("2 " + screen.getString(R.string.push_notifications), text(root, R.id.msg_pn));
        assertTrue(text(root, R.id.msg_date).endsWith("/06/2017"));
    }

    @Test
    public void usersReportShowsThePieHistoryAndTheTappedPoint() throws Exception {
        signIn();
        UsersReportActivity screen = Robolectric.buildActivity(UsersReportActivity.class).setup().get();
        LinearLayout timeChart = (LinearLayout) screen.findViewById(R.id.users_time_chart);
        // The totals and the time chart fill in separately, so the wait covers both the text and
        // the chart's first child.
        waitFor(() -> text(screen.getWindow().getDecorView(), R.id.users_total_text).length() > 0 && timeChart.getChildCount() > 0);
        assertEquals("4", text(screen.getWindow().getDecorView(), R.id.users_total_text));
        assertEquals("1", text(screen.getWindow().getDecorView(), R.id.users_important_messages));
        assertEquals("2", text(screen.getWindow().getDecorView(), R.id.users_all_messages));
        // The pie's values 2, 1 and 1 add up to the four members in the total.
        assertArrayEquals(new int[] { 2, 1, 1 }, AppState.chartValues);

        // The rightmost point is today's, with all four members.
        View chart = timeChart.getChildAt(0);
        // The chart has no real layout in a test, so it is laid out at 400x200 by hand, and x =
        // 399 is its last column on the right.
        chart.layout(0, 0, 400, 200);
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point, 10 ms apart, make a tap; the toast must give today's
        // date as dd/MM/yyyy and the count 4.
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 399, 100, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 399, 100, 0));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.users_in) + " " + new SimpleDateFormat("dd/MM/yyyy").format(new Date()) + " : 4",
                ShadowToast.getTextOfLatestToast());
    }
}
