/*
 * Shows the group's activity log in two chained background steps. The first fetches the log array.
 * Only after that arrives does a second step check whether the session's Promo has type 2. The
 * list adapter is then built from the log entries, minus the "Comments" changes, together with
 * that flag, so it is only created once both values are ready.
 */
package com.calteno;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_log);
        AppState.setupTitleBar(LogActivity.this, null, null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        new BackgroundLoader(LogActivity.this, new ResultCallable<Void>() {
            @Override
            public Void compute() {
                final JSONArray logs = (JSONArray) result;
                // A null log leaves the list empty and skips the second lookup entirely.
                if (logs != null) {
                    // This catch only covers starting the inner loader, not errors raised later
                    // inside its compute.
                    try {
                        new BackgroundLoader(LogActivity.this, new ResultCallable<Void>() {
                            @Override
                            public Void compute() throws JSONException {
                                // The unboxing cast throws NullPointerException on a null result
                                // and ClassCastException on a non-Boolean one.
                                final boolean isProfessional = (boolean) result;
                                ArrayList<JSONObject> adapterList = new ArrayList<>();
                                for (int i = 0; i < logs.length(); i++) {
                                    // getString throws JSONException when "Changed" is missing,
                                    // which ends compute before the adapter is set.
                                    if (!logs.getJSONObject(i).getString("Changed").equals("Comments")) {
                                        adapterList.add(logs.getJSONObject(i));
                                    }
                                }
                                ((ListView) findViewById(R.id.activity_log_list)).setAdapter(new GroupLogAdapter(LogActivity.this, R.layout.log_item, adapterList, isProfessional));
                                return null;
                            }
                        }).execute(new Callable[]{new Callable<Object>() {
                            @Override
                            public Boolean call() throws Exception {
                                Promo promo = new Promo(AppState.session);
                                // isProfessional is true only when getType returns 2.
                                return promo.getType() == 2;
                            }
                        }});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return null;
            }
        }).execute(new Callable[]{new Callable<Object>() {
            @Override
            public JSONArray call() {
                // The value returned here becomes the outer compute's `result`, which is cast to
                // JSONArray.
                return AppState.apiClient.getActivityLog();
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
        if (id == R.id.action_settings) {
            // Consumed without any action.
            return true;
        } else if (id == android.R.id.home) {
            // Up closes the screen.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
