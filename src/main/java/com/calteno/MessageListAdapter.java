/*
 * Fills one list row per GroupMessage with its subject, a descending row number, a view count and
 * HOG name fetched once per position in the background, and the message's start and end dates. The
 * background is red when the current time falls between those dates and white otherwise. Three
 * lists stay aligned by position: items, openCounts and hogNames. The last two are sized from
 * items at construction and hold -1 and an empty string until the first fetch for that position
 * stores the report's values. Tapping a row puts its message in AppState.selectedMessage and opens
 * MessageReportActivity.
 */
package com.calteno;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageListAdapter extends ArrayAdapter<GroupMessage> {
    private int itemLayoutId;
    private ArrayList<GroupMessage> items;
    /**
     * A value of -1 means the report for that position has not been fetched yet. Once a real count
     * is stored, later getView calls reuse it without another server call.
     */
    private ArrayList<Integer> openCounts;
    /**
     * Written in the same step as the matching openCounts entry, so a count other than -1 means a
     * name was stored too.
     */
    private ArrayList<String> hogNames;
    private AppCompatActivity activity;

    public MessageListAdapter(AppCompatActivity context, int viewResourceId,
                                ArrayList<GroupMessage> items) {
        super(context, viewResourceId, items);
        this.items = items;
        openCounts = new ArrayList<>();
        hogNames = new ArrayList<>();
        // Adds one not-loaded placeholder per item that exists when the adapter is built.
        for (int i=0; i<items.size(); i++) {
            openCounts.add(-1);
            hogNames.add("");
        }
        activity = context;
        itemLayoutId = viewResourceId;
    }

    /**
     * Pads single digits so that day, month, hour and minute fields are always two characters
     * wide: 7 gives "07" and 12 stays "12".
     */
    private String formatTwoDigits(int n) {
        if (n >= 10)
            return n + "";
        return "0" + n;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Reuses the recycled row when one is given and inflates a new one only otherwise.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(itemLayoutId, null);
        }
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.itemLayout);
        // The listener is set again on every call, so a recycled row always opens the message at
        // its current position.
        layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The message is handed over through the static AppState field because the intent
                // carries no extras, so the field must be set before startActivity.
                AppState.selectedMessage = items.get(position);
                Intent myIntent = new Intent(getContext(), MessageReportActivity.class);
                getContext().startActivity(myIntent);
            }
        });
        final GroupMessage message = items.get(position);
        if (message != null) {
            final TextView subjectText = (TextView) v.findViewById(R.id.subjectText);
            final TextView viewsText = (TextView) v.findViewById(R.id.viewsText);
            final TextView hogNameText = (TextView) v.findViewById(R.id.hogName);
            TextView expiredText = (TextView) v.findViewById(R.id.expiredText);
            TextView expDate = (TextView) v.findViewById(R.id.expDate);
            TextView startDateText = (TextView) v.findViewById(R.id.startDateText);
            TextView startTimeText = (TextView) v.findViewById(R.id.startTimeText);
            TextView messageIdText = (TextView) v.findViewById(R.id.messageID);
            subjectText.setText(message.getTitle());
            // Numbers count down from the list size: with 10 items, position 0 shows 10 and
            // position 9 shows 1.
            messageIdText.setText((items.size()-position) + "");
            // A row reused for another message before its load is back keeps the newer message's data.
            viewsText.setTag(position);
            try {
                // The activity is passed only while the position's count is still -1; once it is
                // cached, null is passed instead.
                new BackgroundLoader(openCounts.get(position) == -1 ? activity : null, new ResultCallable<Integer>() {
                    @Override
                    public Void compute() {
                        // Drops the result when the row's tag no longer matches this position.
                        if (!Integer.valueOf(position).equals(viewsText.getTag()))
                            return null;
                        int openCount = (Integer) result;
                        viewsText.setText(openCount + " " + activity.getResources().getString(R.string.views));
                        // This runs after the Callable below has stored the name, so it reads the
                        // freshly loaded value.
                        hogNameText.setText(hogNames.get(position));
                        return null;
                    }

                    @Override
                    public Void call() {
                        return compute();
                    }
                }).execute(new Callable<Integer>() {
                    @Override
                    public Integer call() throws JSONException {
                        // The first load for a position authenticates the message with
                        // AppState.session and reads its report, then caches both values. If a key
                        // is missing, the JSONException fires before the count is stored, so the
                        // position stays at -1 and the next getView retries.
                        if (openCounts.get(position) == -1) {
                            message.authenticate(AppState.session);
                            JSONObject mr = message.getGmReport();
                            openCounts.set(position, mr.getInt("OpenCount"));
                            hogNames.set(position, mr.getString("HOGName"));
                            return mr.getInt("OpenCount");
                        } else {
                            return openCounts.get(position);
                        }

                    }
                });
            } catch (Exception ex) {
                // Errors from starting the loader are only logged, and the date fields below are
                // still filled in.
                ex.printStackTrace();
            }
            Calendar startDate = Calendar.getInstance();
            Calendar endDate = Calendar.getInstance();
            Calendar now = Calendar.getInstance();

            // Dates are read as "yyyy-MM-dd HH:mm:ss". Splitting on '-' gives the year, the month
            // and "dd HH:mm:ss". The day comes before the first space, and the time after it is
            // split on ':' into hours, minutes and seconds; for example, "14:05:09" gives 14, 5
            // and 9.
            String[] endDateTokens = message.getEndDate().split("-");
            String endTime = endDateTokens[2].substring(endDateTokens[2].indexOf(" ") + 1);

            String[] endTimeTokens = endTime.split(":");

            // The month has one subtracted because Calendar months start at zero. The startDate
            // variable holds the message's end date, and endDate (set at the next assignment)
            // holds its start date. The labels follow this: expDate shows the end, while
            // startDateText and startTimeText show the start.
            startDate.set(Integer.valueOf(endDateTokens[0]), Integer.valueOf(endDateTokens[1]) - 1, Integer.valueOf(endDateTokens[2].substring(0, endDateTokens[2].indexOf(" "))), Integer.valueOf(endTimeTokens[0]), Integer.valueOf(endTimeTokens[1]), Integer.valueOf(endTimeTokens[2]));

            String[] startDateTokens = message.getStartDate().split("-");
            String startTime = startDateTokens[2].substring(startDateTokens[2].indexOf(" ") + 1);

            String[] startTimeTokens = startTime.split(":");

            endDate.set(Integer.valueOf(startDateTokens[0]), Integer.valueOf(startDateTokens[1]) - 1, Integer.valueOf(startDateTokens[2].substring(0, startDateTokens[2].indexOf(" "))), Integer.valueOf(startTimeTokens[0]), Integer.valueOf(startTimeTokens[1]), Integer.valueOf(startTimeTokens[2]));

            // The same offset is added to all three calendars, so the comparison below is
            // unchanged and only the displayed values move. For example, a +2 h offset turns a
            // start of 23:30 into 01:30 on the following day.
            int offset = TimeZone.getDefault().getOffset(now.getTimeInMillis());

            now.add(Calendar.MILLISECOND, offset);
            startDate.add(Calendar.MILLISECOND, offset);
            endDate.add(Calendar.MILLISECOND, offset);

            expDate.setText(formatTwoDigits(startDate.get(Calendar.DAY_OF_MONTH)) + "/" + formatTwoDigits(startDate.get(Calendar.MONTH) + 1) + "/" + startDate.get(Calendar.YEAR));

            startDateText.setText(formatTwoDigits(endDate.get(Calendar.DAY_OF_MONTH)) + "/" + formatTwoDigits(endDate.get(Calendar.MONTH) + 1) + "/" + endDate.get(Calendar.YEAR));

            startTimeText.setText(formatTwoDigits(endDate.get(Calendar.HOUR_OF_DAY)) + ":" + formatTwoDigits(endDate.get(Calendar.MINUTE)));

            // This is true when the message's end is after now and its start is before now,
            // meaning it is running: the row gets a red background and the expiration label.
            // Otherwise, including a message that has not started yet, it gets white and the
            // expired label.
            if (startDate.after(now) && endDate.before(now)) {
                expiredText.setText(R.string.expiration);
                layout.setBackgroundResource(R.drawable.list_item_red);
            } else {
                expiredText.setText(R.string.expired);
                layout.setBackgroundResource(R.drawable.list_item_white);
            }
        }
        return v;
    }
}
