/*
 * Signs a HOG in from the two text fields and, when that works, makes it the session, stores its
 * credentials and moves to the dashboard. The click reads the fields, then hands BackgroundLoader
 * a Callable that builds the Hog and a ResultCallable whose compute handles the outcome.
 * AppState.profile must be set before compute runs, which onCreate does first.
 */
package com.calteno;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.concurrent.Callable;

/**
 * Signs a HOG in. On success the HOG becomes the session, its credentials are remembered for the
 * next launch and the dashboard opens.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        AppState.setupTitleBar(this, null, null);
        // The credential store is opened here so that compute can read and write it after sign-in.
        AppState.profile = new UserDbHelper(getApplicationContext());

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are read once per click and kept final so that the Callable and
                // compute see the same pair.
                final String user = ((EditText) findViewById(R.id.login_user)).getText().toString();
                final String pass = ((EditText) findViewById(R.id.login_pass)).getText().toString();

                new BackgroundLoader<Hog>(LoginActivity.this, new ResultCallable<Hog>() {
                    @Override
                    public Void compute() {
                        // A failed sign-in arrives as the error text instead of a Hog.
                        if (!(result instanceof Hog)) {
                            Toast.makeText(LoginActivity.this, String.valueOf(result), Toast.LENGTH_LONG).show();
                            return null;
                        }
                        AppState.session = typedResult;
                        // The first sign-in inserts the two keys and later ones update them, so
                        // the store keeps a single user and password pair.
                        if (AppState.profile.getValue("hog_user") == null) {
                            AppState.profile.insertValue("hog_user", user);
                            AppState.profile.insertValue("hog_pass", pass);
                        } else {
                            AppState.profile.updateValue("hog_user", user);
                            AppState.profile.updateValue("hog_pass", pass);
                        }
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                        // The login screen is finished so that Back from the dashboard does not
                        // return to it.
                        finish();
                        return null;
                    }
                }).execute(new Callable<Hog>() {
                    @Override
                    public Hog call() throws Exception {
                        // Building the Hog is the sign-in itself, and it happens in the Callable
                        // given to execute rather than in compute.
                        return new Hog(user, pass);
                    }
                });
            }
        });
    }
}
