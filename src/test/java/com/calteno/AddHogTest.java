package com.calteno;

import static org.junit.Assert.assertEquals;

import android.widget.CheckBox;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Adding a manager. */
@RunWith(RobolectricTestRunner.class)
public class AddHogTest extends AppTestBase {

    private AddHOGActivity fill(String user, String pass, String email, boolean canSend) throws Exception {
        signIn();
        AddHOGActivity screen = Robolectric.buildActivity(AddHOGActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.addhog_user)).setText(user);
        ((EditText) screen.findViewById(R.id.addhog_pass)).setText(pass);
        ((EditText) screen.findViewById(R.id.addhog_email)).setText(email);
        ((CheckBox) screen.findViewById(R.id.addhog_cansend)).setChecked(canSend);
        // The form is submitted by clicking the add button, just as a user would.
        screen.findViewById(R.id.addhog_add).performClick();
        // Any toast ends the wait, so this works the same way for success and for refusal.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return screen;
    }

    @Test
    public void addedManagerWithItsRightsCanSignIn() throws Exception {
        AddHOGActivity screen = fill("deputy", "harbour3", "deputy@harbour.example", true);
        assertEquals("Added successfully!", ShadowToast.getTextOfLatestToast());
        // After a successful add, the username field is cleared.
        assertEquals("", ((EditText) screen.findViewById(R.id.addhog_user)).getText().toString());

        // Signing in as the new manager shows that the server stored it. The rights match the
        // form, where only sending was ticked.
        Hog deputy = new Hog("deputy", "harbour3");
        assertEquals(true, deputy.canSendMessages());
        assertEquals(false, deputy.canUpdatePromotions());
        assertEquals(false, deputy.isAdmin());
        assertEquals(7, deputy.getGroupId());
    }

    @Test
    public void shortFieldsNoRightsAndATakenNameAreRefused() throws Exception {
        // "ab" is too short a username.
        fill("ab", "harbour3", "deputy@harbour.example", true);
        assertEquals("Username, Password, or Email too short", ShadowToast.getTextOfLatestToast());
        // Clearing the toasts makes the next wait end on that attempt's toast, not on the one
        // before.
        ShadowToast.reset();
        fill("deputy", "harbour3", "deputy@harbour.example", false);
        assertEquals("No permissions given", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        fill("writer", "harbour3", "deputy@harbour.example", true);
        assertEquals("Server Error", ShadowToast.getTextOfLatestToast());
        assertEquals(2, server.data.getJSONArray("hogs").length());
    }
}
