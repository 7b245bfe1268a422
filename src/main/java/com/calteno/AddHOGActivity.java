/*
 * Collects a username, password, email and two permission checkboxes, validates them, and builds a
 * JSON record for a new account in the signed-in user's group. The record is wrapped in a Hog and
 * submitted through a BackgroundLoader. Its Callable calls addHog with the session's own
 * credentials, and its ResultCallable reads `result` to either show an error toast or reset the
 * form. The Up arrow in the action bar closes the screen.
 */
package com.calteno;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public class AddHOGActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_hog);
        AppState.setupTitleBar(this, null, null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.addhog_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String user = ((EditText) findViewById(R.id.addhog_user)).getText().toString();
                    String pass = ((EditText) findViewById(R.id.addhog_pass)).getText().toString();
                    String email = ((EditText) findViewById(R.id.addhog_email)).getText().toString();
                    // No trimming is done, so three spaces pass this check. Lengths count UTF-16
                    // chars, so "ab" fails and "abc" passes.
                    if (user.length() < 3 || pass.length() < 3 || email.length() < 3) {
                        Toast.makeText(AddHOGActivity.this, "Username, Password, or Email too short", Toast.LENGTH_SHORT).show();
                    } else if (!((CheckBox) findViewById(R.id.addhog_cansend)).isChecked() && !((CheckBox) findViewById(R.id.addhog_canupdate)).isChecked()) {
                        // At least one of the two permissions must be ticked before anything is
                        // sent.
                        Toast.makeText(AddHOGActivity.this, "No permissions given", Toast.LENGTH_SHORT).show();
                    } else {
                        JSONObject hogData = new JSONObject();
                        // Every account created here is sent with HogID 0 and IsAdmin false.
                        // GroupID is taken from the current session, so the new account always
                        // joins the signed-in user's group.
                        hogData.put("HogID", 0);
                        hogData.put("GroupID", AppState.session.getGroupId());
                        hogData.put("IsAdmin", false);
                        hogData.put("Username", user);
                        hogData.put("Password", pass);
                        hogData.put("Email", email);

                        // Permissions are encoded as the integers 1 and 0, not as JSON booleans.
                        hogData.put("CanSendMessages", ((CheckBox) findViewById(R.id.addhog_cansend)).isChecked() ? 1 : 0);
                        hogData.put("CanUpdatePromotions", ((CheckBox) findViewById(R.id.addhog_canupdate)).isChecked() ? 1 : 0);

                        // Declared final so the anonymous Callable below can capture it.
                        final Hog hog = new Hog(hogData);

                        // compute reads the inherited `result` field and touches views, so it
                        // relies on BackgroundLoader calling it after the Callable has produced
                        // that value.
                        new BackgroundLoader(AddHOGActivity.this, new ResultCallable<Void>() {
                            @Override
                            public Void compute() {
                                // A failure in the background arrives as an error string, not a Boolean.
                                if (!Boolean.TRUE.equals(result)) {
                                    Toast.makeText(AddHOGActivity.this, "Server Error", Toast.LENGTH_SHORT).show();
                                } else {
                                    ((EditText) findViewById(R.id.addhog_user)).setText("");
                                    ((EditText) findViewById(R.id.addhog_pass)).setText("");
                                    ((EditText) findViewById(R.id.addhog_email)).setText("");
                                    ((CheckBox) findViewById(R.id.addhog_cansend)).setChecked(false);
                                    ((CheckBox) findViewById(R.id.addhog_canupdate)).setChecked(false);
                                    // Only the success path clears every field and checkbox; after
                                    // a failure the input stays in place for another try.
                                    Toast.makeText(AddHOGActivity.this, "Added successfully!", Toast.LENGTH_SHORT).show();
                                }
                                return null;
                            }
                        }).execute(new Callable[]{new Callable<Object>() {
                            @Override
                            public Object call() {
                                // The account is created using the signed-in user's username and
                                // password, not the new account's.
                                return hog.addHog(AppState.session.getUsername(), AppState.session.getPassword());
                            }
                        }});
                    }
                } catch (Exception e) {
                    // A JSONException from put or a failed view cast is only printed, so the user
                    // sees no toast in that case.
                    e.printStackTrace();
                }
            }
        });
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
            return true;
        } else if (id == android.R.id.home) {
            // The home id comes from the Up arrow enabled in onCreate; finishing returns to the
            // previous screen.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
