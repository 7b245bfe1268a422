/*
 * Drives the app's start-up through Robolectric activities: a first launch with no saved sign-in
 * goes to the login screen, and a successful login stores the credentials so the next launch signs
 * in without it. The `login` helper starts at `MainActivity`, follows its redirect and submits the
 * form, and each test then waits on `waitFor` for the screen's reaction. Sign-in state lives in
 * the shared `AppState.profile` and `AppState.session`, which the tests read and clear between
 * steps. A server version above the installed one must raise an update dialog whose positive
 * button closes the app.
 */
package com.calteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Launch, version check, log in, remember, log out. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTestBase {

    private LoginActivity login(String user, String pass) {
        // With no session, `MainActivity` is expected to start the login screen and finish itself,
        // which is why it is inspected through its shadow rather than used.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent login = shadowOf(first).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(first.isFinishing());

        // The login screen is built from the exact intent the first screen started, so any extras
        // it carried reach it.
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((EditText) screen.findViewById(R.id.login_user)).setText(user);
        ((EditText) screen.findViewById(R.id.login_pass)).setText(pass);
        // The click only starts the sign-in, and the screen comes back before it completes, so
        // callers wait on `isFinishing` or on a toast.
        screen.findViewById(R.id.login_button).performClick();
        return screen;
    }

    @Test
    public void launchSignsInRemembersAndLogsOut() {
        LoginActivity screen = login("manager", "harbour1");
        waitFor(screen::isFinishing);
        // On success the typed name and password are saved under the profile keys "hog_user" and
        // "hog_pass", which the next launch reads.
        assertEquals("manager", AppState.profile.getValue("hog_user"));
        assertEquals("harbour1", AppState.profile.getValue("hog_pass"));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // The next launch signs in from the saved credentials and skips the login screen.
        AppState.session = null;
        // With the session cleared, a dashboard that still ends up with the "manager" session and
        // starts no other activity shows the sign-in came from the saved profile.
        MainActivity main = dashboard();
        assertEquals("manager", AppState.session.getUsername());
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        // Logout is reached through the settings button in the action bar's custom view, which
        // opens `leftMenuDialog`.
        main.getSupportActionBar().getCustomView().findViewById(R.id.settings).performClick();
        main.leftMenuDialog.findViewById(R.id.logout_item).performClick();
        // Logging out writes empty strings over the saved credentials rather than removing them,
        // while a failed login leaves the key unset and reading null.
        assertEquals("", AppState.profile.getValue("hog_user"));
        assertEquals("", AppState.profile.getValue("hog_pass"));
        assertEquals(null, AppState.session);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheServerError() {
        LoginActivity screen = login("manager", "wrong");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast carries the server's error text, and no session or saved user is created.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Wrong username or password"));
        assertEquals(null, AppState.session);
        assertEquals(null, AppState.profile.getValue("hog_user"));
    }

    @Test
    public void newerServerVersionShowsTheUpdateDialogAndCloses() throws Exception {
        remember("manager", "harbour1");
        // The installed version is 1.0; a three-part version is compared part by part.
        for (String version : new String[] { "1.5", "1.0.1" }) {
            // The shadow keeps the last dialog across loop passes, so it is reset or the wait
            // would pass at once on the previous version's dialog.
            ShadowAlertDialog.reset();
            server.data.put("version", version);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertNotNull(dialog);
            assertEquals(main.getString(R.string.update), shadowOf(dialog).getMessage().toString());
            // The positive button of the update dialog must finish the dashboard, which the loop
            // waits for before trying the next version.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(main::isFinishing);
        }
    }
}
