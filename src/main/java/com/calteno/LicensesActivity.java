/*
 * Fetches license HTML from the server in the background and shows it in a WebView once it
 * arrives. Long presses on the WebView are swallowed, and the Up arrow closes the screen.
 */
package com.calteno;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import java.util.concurrent.Callable;

public class LicensesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licenses);

        AppState.setupTitleBar(LicensesActivity.this, null, null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final WebView webView = (WebView) findViewById(R.id.webView);
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the WebView starts no selection or
                // context menu of its own. Together with the next two lines, this also removes the
                // haptic buzz.
                return true;
            }
        });
        webView.setLongClickable(false);
        webView.setHapticFeedbackEnabled(false);

        new BackgroundLoader(LicensesActivity.this, new ResultCallable<Void>() {
            @Override
            public Void compute() {
                // A non-String result throws ClassCastException here. A null result is passed on
                // to loadDataWithBaseURL unchanged.
                String htmlString = (String) result;
                // loadData would read '%' and '#' in the HTML as URL escapes and a fragment.
                webView.loadDataWithBaseURL(null, htmlString, "text/html", "UTF-8", null);
                return null;
            }
        }).execute(new Callable[]{new Callable<Object>() {
            @Override
            public Object call() {
                // The two empty arrays mean no extra fields are sent beyond what postWithGuid adds
                // itself.
                return ServerClient.postWithGuid("https://server.example/Server/index.php/ping/getLicenses",
                        new String[0], new String[0]);
            }
        }});
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Up closes the screen and returns to the previous one.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
