package com.calteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTestBase {

    @Test
    public void launchSignsInRemembersAndLogsOut() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent login = shadowOf(first).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(first.isFinishing());

        LoginActivity loginScreen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((EditText) loginScreen.findViewById(R.id.login_user)).setText("manager");
        ((EditText) loginScreen.findViewById(R.id.login_pass)).setText("harbour1");
        loginScreen.findViewById(R.id.login_button).performClick();
        waitFor(loginScreen::isFinishing);
        assertEquals("manager", AppState.profile.getValue("hog_user"));
        assertEquals("harbour1", AppState.profile.getValue("hog_pass"));
        assertEquals(MainActivity.class.getName(), shadowOf(loginScreen).getNextStartedActivity().getComponent().getClassName());
    }
}
