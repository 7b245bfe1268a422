/*
 * Robolectric tests of UserPromotionActivity, which finds a member by ID and shows one of three
 * panels: points, a ticket grid, or renewal only. Which panel appears follows the group's
 * promotion. search signs in, waits until the screen has its promotion, then submits the ID with
 * the field's search action. Edits are saved to the test server's members, which member reads
 * back. AppState.loadingCount or requestInFlight returning to idle tells a test that a save is
 * over. Removing the first member partway through makes the next save fail, so the tests can check
 * the error toast and the unchanged screen.
 */
package com.calteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDatePickerDialog;
import org.robolectric.shadows.ShadowToast;

/** A member's promotion points, tickets and renewal. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserPromotionTest extends AppTestBase {

    private UserPromotionActivity search(String id) throws Exception {
        signIn();
        UserPromotionActivity screen = Robolectric.buildActivity(UserPromotionActivity.class).setup().get();
        // The promotion must be set before the ID is submitted, so the search is handled with it
        // in place.
        waitFor(() -> screen.promotion != null);
        EditText field = (EditText) screen.findViewById(R.id.promotion_search);
        field.setText(id);
        // IME_ACTION_SEARCH stands in for pressing the keyboard's search key.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return screen;
    }

    private JSONObject member(String id) throws Exception {
        // The loop has no bound: an ID not in the array ends in the JSONException getJSONObject
        // throws once i passes the end.
        for (int i = 0; ; i++)
            if (server.data.getJSONArray("members").getJSONObject(i).getString("UserID").equals(id))
                return server.data.getJSONArray("members").getJSONObject(i);
    }


    /** The colour of a ticket's background, which tells its state. */
    private static int colour(View ticket) {
        // Pixel (1,1) of the bitmap background is read, so the background must be a BitmapDrawable
        // drawn in native graphics mode; states are told apart by comparing these colours with
        // each other, not with fixed values.
        return ((BitmapDrawable) ticket.getBackground()).getBitmap().getPixel(1, 1);
    }

    @Test
    public void pointsRiseAndFallWithinTheirBoundsAndAreSaved() throws Exception {
        UserPromotionActivity screen = search("101");
        waitFor(() -> screen.findViewById(R.id.points_layout).getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.update_promotion_points), screen.getTitle().toString());
        // Member 101 starts with 5 points.
        assertEquals("5", text(screen.findViewById(android.R.id.content), R.id.points_text));

        // A second tap before the first save has started is ignored.
        screen.findViewById(R.id.plus_button).performClick();
        screen.findViewById(R.id.plus_button).performClick();
        // Only one of the two taps counts, so the field reaches 6, not 7.
        waitFor(() -> text(screen.findViewById(android.R.id.content), R.id.points_text).equals("6"));
        // loadingCount back at zero means the save is over, so the server's value can be compared.
        waitFor(() -> AppState.loadingCount == 0);
        assertEquals(6, member("101").getInt("Points"));
        screen.findViewById(R.id.minus_button).performClick();
        waitFor(() -> text(screen.findViewById(android.R.id.content), R.id.points_text).equals("5"));

        EditText points = (EditText) screen.findViewById(R.id.points_text);
        points.setText("21");
        // 21 is refused and 20 accepted, so 20 is the upper bound; the next plus tap leaves 20
        // stored.
        points.onEditorAction(EditorInfo.IME_ACTION_DONE);
        points.setText("20");
        points.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> AppState.loadingCount == 0);
        assertEquals(20, member("101").getInt("Points"));
        screen.findViewById(R.id.plus_button).performClick();
        waitFor(() -> AppState.loadingCount == 0);
        assertEquals(20, member("101").getInt("Points"));

        // Tapping the clear icon empties the search and hides the panel.
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP at (5,5) on the search field counts as a tap on its clear icon; no DOWN is
        // sent before it.
        screen.findViewById(R.id.promotion_search).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals("", text(screen.findViewById(android.R.id.content), R.id.promotion_search));
        assertEquals(View.GONE, screen.findViewById(R.id.points_layout).getVisibility());
    }

    @Test
    public void ticketGridSplitsInHalvesWithAGiftAndAddsAndRemoves() throws Exception {
        // Type 1 turns the promotion into tickets; it is set before the search so the ticket panel
        // is chosen.
        server.data.getJSONObject("promo").put("Type", 1);
        UserPromotionActivity screen = search("101");
        waitFor(() -> screen.findViewById(R.id.tickets_layout).getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.update_promotion_tickets), screen.getTitle().toString());
        LinearLayout right = (LinearLayout) screen.findViewById(R.id.ticket_container_right);
        LinearLayout left = (LinearLayout) screen.findViewById(R.id.ticket_container_left);
        // Seven tickets: 1 to 4 on the right, 5 to 7 on the left and the gift in the last slot.
        assertEquals(4, right.getChildCount());
        assertEquals(4, left.getChildCount());
        assertEquals("5", ((TextView) left.getChildAt(0)).getText().toString());
        assertTrue(left.getChildAt(3) instanceof ImageView);
        // Tickets 1 and 2 are used and 3 is free, so member 101 starts with two tickets; later
        // colours are compared with these two.
        int used = colour(right.getChildAt(0)), free = colour(right.getChildAt(2));
        assertEquals(used, colour(right.getChildAt(1)));
        assertTrue(used != free);

        screen.findViewById(R.id.add_tickets).performClick();
        // The third ticket turns the used colour, and requestInFlight going false shows the reply
        // was handled before the stored count of 3 is read.
        waitFor(() -> !screen.requestInFlight && colour(right.getChildAt(2)) == used);
        assertEquals(3, member("101").getInt("TicketNumber"));
        screen.findViewById(R.id.remove_tickets).performClick();
        waitFor(() -> !screen.requestInFlight && colour(right.getChildAt(2)) == free);
        assertEquals(2, member("101").getInt("TicketNumber"));

        // A ticket the server could not store is not drawn as used.
        server.data.getJSONArray("members").remove(0);
        screen.findViewById(R.id.add_tickets).performClick();
        waitFor(() -> !screen.requestInFlight && ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Error updating : Server Error : User not found", ShadowToast.getTextOfLatestToast());
        // The third ticket keeps the free colour, so a ticket is drawn as used only after the
        // server stores it.
        assertEquals(free, colour(right.getChildAt(2)));
    }

    @Test
    public void renewalNeverMakesTheExpiryEarlier() throws Exception {
        UserPromotionActivity screen = search("101");
        waitFor(() -> screen.findViewById(R.id.points_layout).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.renew_points).performClick();
        // The renew button opens a date picker, and its listener is then called directly.
        DatePickerDialog.OnDateSetListener renew = shadowOf((DatePickerDialog) ShadowDatePickerDialog.getLatestDialog()).getOnDateSetListenerCallback();

        // Month 4 is May; an end of May in 2027 is earlier than the current expiry and is refused
        // with a toast.
        renew.onDateSet(null, 2027, 4, 30);
        assertEquals("You can't make the expiration earlier!", ShadowToast.getTextOfLatestToast());
        // Month 5 is June, so the server stores "2028-6-30", unpadded.
        renew.onDateSet(null, 2028, 5, 30);
        waitFor(() -> "Renewed successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("2028-6-30", member("101").getString("Expiration"));

        // A renewal the server could not store says so.
        server.data.getJSONArray("members").remove(0);
        renew.onDateSet(null, 2029, 5, 30);
        // The earlier toast means getTextOfLatestToast isn't null here, so startsWith won't throw
        // while waiting.
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Error updating"));
        assertEquals("Error updating : Server Error : User not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noPromotionShowsRenewalOnlyAndOldExpiriesHideIt() throws Exception {
        // With Type 1 and no tickets there is no promotion, so only the renewal panel shows.
        server.data.getJSONObject("promo").put("Type", 1).put("TicketNumber", 0);
        UserPromotionActivity screen = search("104");
        waitFor(() -> screen.findViewById(R.id.nopromo_layout).getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.renew_membership), screen.getTitle().toString());
        // Member 104's renew button is GONE because of the expiry that member has.
        assertEquals(View.GONE, screen.findViewById(R.id.renew_nopromo).getVisibility());

        // A member searched next, whose expiry is later, can be renewed again.
        EditText field = (EditText) screen.findViewById(R.id.promotion_search);
        field.setText("103");
        // A second search on the same screen must decide the button again rather than keep the
        // first member's state.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> screen.findViewById(R.id.renew_nopromo).getVisibility() == View.VISIBLE);
    }

    @Test
    public void unknownIdIsNotFound() throws Exception {
        UserPromotionActivity screen = search("999");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.user_not_found), ShadowToast.getTextOfLatestToast());
    }
}
