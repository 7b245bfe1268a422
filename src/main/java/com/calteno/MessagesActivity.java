/*
 * Lists the group messages available to the current session. onCreate first sets RESULT_OK, then
 * starts a BackgroundLoader whose Callable authenticates AppState.apiClient with AppState.session
 * and fetches the messages. The ResultCallable wraps the returned array in a list and binds it to
 * the messages list view through a MessageListAdapter. There is no options menu, and the home
 * arrow closes the screen.
 */
package com.calteno;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

public class MessagesActivity extends AppCompatActivity
{
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_messages);

        AppState.setupTitleBar (this, null, null);
        getSupportActionBar ().setDisplayHomeAsUpEnabled (true);

        // RESULT_OK is set before anything else, so the caller receives it however this screen is
        // closed, including through the home button.
        setResult (RESULT_OK);

        try {
            new BackgroundLoader (this, new ResultCallable () {
                @Override public Void compute ()
                {
                    // result holds the array returned by the Callable below; copying Arrays.asList
                    // into a new ArrayList gives the adapter a resizable list rather than a
                    // fixed-size view of the array.
                    GroupMessage messages[] = (GroupMessage[]) result;
                    ArrayList <GroupMessage> list = new ArrayList <GroupMessage> (Arrays.asList (messages));

                    MessageListAdapter adapter = new MessageListAdapter (MessagesActivity.this, R.layout.list_item, list);
                    final ListView listView = (ListView) findViewById (R.id.messages_list);
                    listView.setAdapter (adapter);

                    return null;
                }
            }).execute (new Callable <GroupMessage[]> ()
            {
                @Override public GroupMessage[] call ()
                {
                    // The client is authenticated before the fetch, so getMessages runs with the
                    // current session.
                    AppState.apiClient.authenticate (AppState.session);
                    return AppState.apiClient.getMessages ();
                }
            });
        } catch (Exception ex) { }
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        // The settings item is consumed without any action, the home arrow finishes the screen
        // with the RESULT_OK set earlier, and other items go to the default handling.
        int id = item.getItemId ();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        } else if (id == android.R.id.home) {
            finish ();
            return true;
        }

        return super.onOptionsItemSelected (item);
    }
}
