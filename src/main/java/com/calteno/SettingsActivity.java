/*
 * Edits the group's sub-groups and sub-group mode, with a local copy kept in AppState.apiClient.
 * The checkbox, the add button and the rename/delete dialog each call runTask. When a reply
 * arrives, succeeded decides whether it worked. On success the local copy is changed to match, and
 * refreshList redraws the list from that copy. A rename or delete remembers its target in editedId
 * and editedName, so the handler can apply the same change locally.
 */
package com.calteno;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import org.json.JSONObject;

import com.calteno.subgroups.ItemData;
import com.calteno.subgroups.SubgroupAdapter;
import com.calteno.utils.ServerResponse;
import com.calteno.utils.ServerTask;

/**
 * The group's sub-group settings: the sub-group mode, and adding, renaming and deleting
 * sub-groups. Each change goes to the server through ServerTask, whose reply lands in onLoad,
 * onEditResult, onDeleteResult or onAddResult.
 */
public class SettingsActivity extends AppCompatActivity {
    /**
     * Holds the target of the last rename or delete until its reply arrives. A second edit sent
     * before that reply overwrites it.
     */
    private String editedId;
    private String editedName;

    private void refreshList() {
        // Rebuilds the whole adapter from the cached sub-groups each time, with one ItemData per
        // array entry.
        ItemData[] items = new ItemData[AppState.apiClient.getSubGroups().length()];
        for (int i = 0; i < items.length; i++) {
            JSONObject obj = AppState.apiClient.getSubGroups().optJSONObject(i);
            items[i] = new ItemData();
            // optString gives an empty string when a key is missing, so an incomplete entry still
            // gets a row.
            items[i].itemName = obj.optString("SubGroupName");
            items[i].itemId = obj.optString("SubGroupId");
        }
        ((ListView) findViewById(R.id.settings_subgroups_list)).setAdapter(new SubgroupAdapter(this, items));
    }

    /**
     * Checks a reply as MainActivity.handleResponse checks its own, showing the error when there
     * is one.
     */
    private boolean succeeded(ServerResponse response) {
        try {
            // The error text is the reply's first element, or "Android Error" if there is none.
            // For example, a reply of ["Server Error : busy"] fails here and is shown as a toast.
            String errorMsg = response.jsonArray.optString(0, "Android Error");
            // Anything other than a DB_ERROR status or one of the two prefixes counts as success.
            // The bare fallback "Android Error" lacks the " : " suffix, so an empty array with
            // another status passes.
            if (!response.status.equals("DB_ERROR") && !errorMsg.startsWith("Server Error : ") && !errorMsg.startsWith("Android Error : "))
                return true;
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
        }
        return false;
    }

    /**
     * The mode chooses the request. Callers here use 2 for the mode, 3 for a rename, 4 for a
     * delete and 5 for an add, and the params follow that request's order.
     */
    private void runTask(int mode, String... params) {
        ServerTask task = new ServerTask(this);
        task.mode = mode;
        task.execute(params);
    }

    public void onLoad(ServerResponse response) {
        if (succeeded(response)) {
            // The reply's first element is the full sub-group array, and it replaces the cached
            // one.
            AppState.apiClient.setSubGroups(response.jsonArray.optJSONArray(0));
            refreshList();
        }
    }

    public void onEditResult(ServerResponse response) {
        if (succeeded(response)) {
            // The cached entry is renamed from the stored fields rather than reloaded from the
            // server.
            AppState.apiClient.renameSubGroup(editedId, editedName);
            refreshList();
        }
    }

    public void onDeleteResult(ServerResponse response) {
        if (succeeded(response)) {
            AppState.apiClient.removeSubGroup(editedId);
            refreshList();
        }
    }

    /** The server answers an addition with the whole list, as it answers a load. */
    public void onAddResult(ServerResponse response) {
        onLoad(response);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        AppState.setupTitleBar(this, null, null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The dashboard reloads the group however this screen closes.
        setResult(RESULT_OK);

        final CheckBox mode = (CheckBox) findViewById(R.id.settings_subgroups_mode);
        // The box starts from the cached mode. A click sends the new state at once.
        mode.setChecked(AppState.apiClient.isMessagesSubGroups());
        mode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runTask(2, mode.isChecked() ? "1" : "0");
            }
        });

        findViewById(R.id.settings_add_subgroup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText name = (EditText) findViewById(R.id.settings_subgroup_name);
                // Names that are blank after trimming are ignored. The trimmed name is sent with
                // "0" as the second parameter.
                if (name.getText().toString().trim().length() > 0) {
                    runTask(5, name.getText().toString().trim(), "0");
                    // The field is cleared as soon as the request is sent, before any reply.
                    name.setText("");
                }
            }
        });

        ((ListView) findViewById(R.id.settings_subgroups_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The items are the ItemData objects refreshList put into the adapter.
                final ItemData item = (ItemData) parent.getItemAtPosition(position);
                final EditText input = new EditText(SettingsActivity.this);
                input.setText(item.itemName);
                // The positive button renames to the edited text and the negative button deletes.
                // Dismissing the dialog any other way sends nothing.
                new AlertDialog.Builder(SettingsActivity.this).setTitle(item.itemName).setView(input)
                        .setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                editedId = item.itemId;
                                editedName = input.getText().toString().trim();
                                runTask(3, editedId, editedName);
                            }
                        }).setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                editedId = item.itemId;
                                runTask(4, editedId);
                            }
                        }).show();
            }
        });

        // Fills the list from sub-groups already cached in apiClient. No load request is made
        // here.
        refreshList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
