package com.calteno;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.calteno.server.StandInServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host does: the stand-in server on port calteno.port (8080 unless set),
 * then MainActivity, the launcher, with calteno.server pointing at it. Prints the screen reached
 * and saves its screenshot as target/launch.png. Not part of the test run; see the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        // Integer.getInteger reads the calteno.port system property and falls back to 8080.
        StandInServer server = StandInServer.start(Integer.getInteger("calteno.port", 8080));
        System.setProperty("calteno.server", server.address());
        try {
            Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // If MainActivity started another activity, that activity is built from the same
            // intent and becomes the reached screen.
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null)
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            View decor = screen.getWindow().getDecorView();
            // The decor is measured and laid out at exactly 480 by 800, so it fills the bitmap of
            // that size.
            decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 480, 800);
            Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(shot));
            // The target directory must already exist, or opening the stream throws. PNG is
            // lossless, so the quality value has no effect.
            try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Server: " + server.address());
            System.out.println("Screen reached: " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + "), screenshot target/launch.png");
        } finally {
            server.stop();
        }
    }
}
