package com.calteno;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.calteno.server.StandInServer;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the stand-in server for each test, points the app's calteno.server setting at it and
 * clears the app's static state.
 */
public abstract class AppTestBase {
    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 is passed, and the address in use is read back with address().
        server = StandInServer.start(0);
        System.setProperty("calteno.server", server.address());
        // AppState is all static, so every field is reset to keep one test's session, counters or
        // offline flag out of the next.
        AppState.session = null;
        AppState.apiClient = null;
        AppState.profile = null;
        AppState.selectedMessage = null;
        AppState.hasProfile = false;
        AppState.isRefreshing = false;
        AppState.isOffline = false;
        AppState.loadingCount = 0;
        AppState.chartValues = null;
    }

    /**
     * Lets the screens' background tasks, and those their results start, finish before the server
     * stops: a request caught by the stop can wait forever and hold up the next test's tasks.
     */
    @After
    public void stopServer() throws Exception {
        // Finished tasks post results that may start more tasks, so draining and idling repeat
        // until the looper has nothing left.
        while (true) {
            awaitBackgroundTasks();
            if (shadowOf(Looper.getMainLooper()).isIdle())
                break;
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop();
        System.clearProperty("calteno.server");
    }

    /** Waits until the background tasks started so far have run, leaving their results unrun. */
    protected static void awaitBackgroundTasks() throws Exception {
        // SERIAL_EXECUTOR runs tasks one at a time in order, so the marker finishes only after
        // every task queued before it. get fails after ten seconds.
        FutureTask<Object> marker = new FutureTask<Object>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get(10, TimeUnit.SECONDS);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is checked after each round, so a condition that holds right away returns
        // without sleeping. Rounds are 20 ms apart.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first delivers the results that background tasks have posted, so the
            // condition sees them.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Remembers a HOG's credentials as a former sign-in left them. */
    protected static void remember(String user, String pass) {
        // Uses the same store and keys that LoginActivity writes, as a launch would find them.
        UserDbHelper db = new UserDbHelper(RuntimeEnvironment.getApplication());
        db.insertValue("hog_user", user);
        db.insertValue("hog_pass", pass);
    }

    /** Signs the manager in and loads the group, as the dashboard does. */
    protected static void signIn() throws Exception {
        // Signs in directly through Hog, getGroup and authenticate, with no screen involved.
        AppState.session = new Hog("manager", "harbour1");
        AppState.apiClient = AppState.session.getGroup();
        AppState.apiClient.authenticate(AppState.session);
    }

    /** Launches the app with the manager remembered, and waits for the dashboard's buttons. */
    protected static MainActivity dashboard() {
        remember("manager", "harbour1");
        return launchDashboard();
    }

    /** Launches the app as the HOG signed in or remembered, and waits for the dashboard's buttons. */
    protected static MainActivity launchDashboard() {
        // The flag is cleared first, so the wait ends only when this launch sets it again.
        AppState.isOffline = false;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> AppState.isOffline);
        return main;
    }
}
