/*
 * Shows a report screen for the message held in AppState.selectedMessage. onCreate fills the
 * title, body, start time, expiry date, importance and push-notification count straight from that
 * message. Alongside this it starts a BackgroundLoader whose Callable authenticates the message
 * with AppState.session and fetches its report as JSON. When the result arrives, the
 * ResultCallable writes the view count and HOG name and builds a four-bar chart of time buckets
 * out of nested LinearLayouts and TextViews. The screen has no options menu, and the home arrow
 * closes it.
 */
package com.calteno;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReportActivity extends AppCompatActivity
{
    private c.a.b.a_2 chartSeries;
    private c.a.c.b_2 chartRenderer;

    public MessageReportActivity()
    {
        chartSeries = new c.a.b.a_2 ("");
        chartRenderer = new c.a.c.b_2 ();
    }

    /**
     * Only ASCII A to Z and a to z count, so digits, punctuation and letters outside that range
     * return false; onCreate uses this to left-align bodies that begin with a Latin letter.
     */
    public static boolean isLetter (char c)
    {
        return (((c >= 'A') && (c <= 'Z')) || ((c >= 'a') && (c <= 'z')));
    }

    /**
     * Pads single-digit clock and date fields, e.g. 7 becomes "07" while 12 stays "12".
     */
    private String twoDigits (int num)
    {
        return ((num >= 10) ? ("" + num) : ("0" + num));
    }

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_message_report);

        // Every later step reads AppState.selectedMessage, so without it the activity closes before
        // touching any view.
        if (AppState.selectedMessage == null) { finish (); return; }

        // The message id is appended to the activity label, so the title reads the label, a space,
        // then the id.
        setTitle (getTitle() + " " + AppState.selectedMessage.getMessageId ());

        AppState.setupTitleBar (this, null, null);
        getSupportActionBar ().setDisplayHomeAsUpEnabled (true);

        try {
            // compute reads the loaded report from the inherited result field, cast to the
            // JSONObject returned by the Callable passed to execute below.
            new BackgroundLoader (this, new ResultCallable () {
                @Override public Void compute () throws JSONException
                {
                    JSONObject report = (JSONObject) this.result;
                    TextView views = (TextView) findViewById (R.id.msg_views);
                    // getInt and getString throw JSONException when a key is missing; these calls
                    // sit outside the inner try, so such a failure leaves compute before any chart
                    // row is built.
                    views.setText (report.getInt ("OpenCount") + " " + getResources ().getString (R.string.views));

                    TextView hog = (TextView) findViewById (R.id.msg_hog);
                    hog.setText (report.getString ("HOGName"));

                    // Failures while building the chart are printed and swallowed, so the view
                    // count and HOG name set above stay on screen even if a bucket key is missing.
                    try {
                        LinearLayout chart = (LinearLayout) findViewById (R.id.msg_chart);

                        // Captions and values are matched by index: captions[i] labels the bucket
                        // read into values[i].
                        String captions[] = new String[] {"0-3", "3-10", "10-30", "30+"};
                        int values[] = new int[] {
                            report.getInt("LessThan3"),
                            report.getInt("Between3And10"),
                            report.getInt("Between10And30"),
                            report.getInt("MoreThan30")
                        };

                        // maxVal starts from the first bucket and the loop begins at index 1,
                        // leaving the largest of the four counts; it is 0 when every bucket is
                        // empty.
                        int maxVal = report.getInt ("LessThan3");
                        for (int index = 1; index < values.length; ++index) maxVal = Math.max (maxVal, values[index]);

                        // One bar per bucket, scaled to the largest value
                        for (int index = 0; index < values.length; ++index)
                        {
                            // Each bucket row is right-aligned, so the caption sits at the right
                            // edge, the axis segment to its left, and the bar grows leftwards from
                            // the axis.
                            LinearLayout container = new LinearLayout (MessageReportActivity.this);
                            container.setOrientation (LinearLayout.HORIZONTAL);
                            container.setGravity (Gravity.RIGHT);
                            chart.addView (container, new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                            TextView value = new TextView (MessageReportActivity.this);
                            value.setBackgroundColor (0xFF75C595);
                            value.setTextColor (0xFF000000);
                            value.setText ("" + values[index]);
                            value.setGravity (Gravity.RIGHT);
                            value.setTextSize (22);
                            value.setPadding (0, 00, 0, 0);

                            // Bar width in pixels is the bucket's share of 220, with the largest
                            // bucket at exactly 220; e.g. values 5, 20, 10, 0 give maxVal 20 and
                            // widths 55, 220, 110, while a zero value or zero maxVal falls back to
                            // WRAP_CONTENT, avoiding division by zero, so the bar just fits its
                            // number.
                            LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams ((((maxVal == 0) || (values[index] == 0)) ? LinearLayout.LayoutParams.WRAP_CONTENT : (values[index] * 220 / maxVal)), LinearLayout.LayoutParams.WRAP_CONTENT);
                            vlp.setMargins (0, 5, 0, 0);
                            vlp.gravity = Gravity.CENTER_VERTICAL;
                            container.addView (value, vlp);

                            // A 2-pixel-wide black view stretched to the row height draws this
                            // row's piece of the vertical axis.
                            TextView axis1 = new TextView (MessageReportActivity.this);
                            axis1.setBackgroundColor (0xFF000000);
                            container.addView (axis1, new LinearLayout.LayoutParams(2, LinearLayout.LayoutParams.MATCH_PARENT));

                            TextView caption = new TextView (MessageReportActivity.this);
                            caption.setGravity (Gravity.RIGHT);
                            caption.setTextSize (12);
                            caption.setTextColor (0xFF000000);
                            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(100, 80);
                            clp.gravity = Gravity.CENTER_VERTICAL;
                            caption.setLayoutParams (clp);
                            // The caption shows the bucket range and the seconds label on two
                            // lines inside a fixed 100 by 80 pixel cell.
                            caption.setText (captions[index] + "\n" + getResources().getString (R.string.seconds));
                            caption.setLines (2);
                            container.addView (caption, new LinearLayout.LayoutParams(100, 80));

                            // The last bucket gets no spacer row after it, so the axis stops at
                            // the final bar.
                            if (index == (values.length - 1)) continue;

                            // Spacer row that only continues the axis line
                            LinearLayout container2 = new LinearLayout (MessageReportActivity.this);
                            container2.setOrientation (LinearLayout.HORIZONTAL);
                            container2.setGravity (Gravity.RIGHT);
                            chart.addView (container2, new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                            TextView axis2 = new TextView (MessageReportActivity.this);
                            axis2.setBackgroundColor (0xFF000000);
                            container2.addView (axis2, new LinearLayout.LayoutParams(2, LinearLayout.LayoutParams.MATCH_PARENT));

                            // An empty 100-pixel cell, the same width as the captions above, keeps
                            // axis2 horizontally in line with axis1 in the right-aligned rows.
                            TextView caption2 = new TextView (MessageReportActivity.this);
                            caption2.setGravity (Gravity.CENTER);
                            caption2.setTextSize (12);
                            caption2.setTextColor (0xFF000000);
                            clp = new LinearLayout.LayoutParams(100, 20);
                            caption2.setLayoutParams (clp);
                            caption2.setLines (2);
                            container2.addView (caption2, new LinearLayout.LayoutParams(100, 20));
                        }
                    } catch (Exception ex) { ex.printStackTrace (); }

                    return null;
                }
            }).execute (new Callable <JSONObject> ()
            {
                @Override public JSONObject call ()
                {
                    // The message is authenticated with the current session before its report is
                    // requested; the returned JSONObject is what compute later reads as result.
                    AppState.selectedMessage.authenticate (AppState.session);
                    return AppState.selectedMessage.getGmReport ();
                }
            });
        } catch (Exception ex) { }

        // Both dates are expected as a date and a time separated by the first space, with the date
        // split on "-" into year, month and day and the time on ":" into hour, minute and second;
        // a string without a space makes indexOf return -1 and substring throw.
        String [] timeParts = AppState.selectedMessage.getStartDate ().substring (AppState.selectedMessage.getStartDate ().indexOf (" ") + 1).split (":");
        String [] dateParts = AppState.selectedMessage.getStartDate ().substring (0, AppState.selectedMessage.getStartDate ().indexOf (" ")).split ("-");
        Calendar exp = Calendar.getInstance ();
        Calendar msg = Calendar.getInstance ();
        Calendar now = Calendar.getInstance ();
        // Calendar months are zero-based, hence the month part minus 1.
        msg.set (Integer.parseInt (dateParts[0]), Integer.parseInt (dateParts[1]) - 1, Integer.parseInt (dateParts[2]), Integer.parseInt (timeParts[0]), Integer.parseInt (timeParts[1]), Integer.parseInt (timeParts[2]));

        dateParts = AppState.selectedMessage.getEndDate ().substring (0, AppState.selectedMessage.getEndDate ().indexOf (" ")).split ("-");
        timeParts = AppState.selectedMessage.getEndDate ().substring (AppState.selectedMessage.getEndDate ().indexOf (" ") + 1).split (":");

        exp.set (Integer.parseInt (dateParts[0]), Integer.parseInt (dateParts[1]) - 1, Integer.parseInt (dateParts[2]), Integer.parseInt (timeParts[0]), Integer.parseInt (timeParts[1]), Integer.parseInt (timeParts[2]));

        // Shift both dates by the local time zone offset
        int timeZoneOffset = TimeZone.getDefault ().getOffset (now.getTimeInMillis ());
        // The offset is measured at the current moment and added to both dates, so the displayed
        // clock is the stored time plus that offset, e.g. an offset of 7,200,000 ms shows a stored
        // 10:00:00 as 12:00:00.
        exp.add (Calendar.MILLISECOND, timeZoneOffset);
        msg.add (Calendar.MILLISECOND, timeZoneOffset);

        TextView msg_date = (TextView) findViewById (R.id.msg_date);
        // Rendered as HH:mm:ss dd/MM/yyyy; MONTH is zero-based, so 1 is added back for display.
        msg_date.setText (twoDigits(msg.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(msg.get(Calendar.MINUTE)) + ":" + twoDigits(msg.get(Calendar.SECOND)) + " " + twoDigits(msg.get(Calendar.DAY_OF_MONTH)) + "/" + twoDigits(msg.get(Calendar.MONTH) + 1) + "/" + msg.get(Calendar.YEAR));

        TextView msg_title = (TextView) findViewById (R.id.msg_title);
        msg_title.setText (AppState.selectedMessage.getTitle ());

        TextView msg_body = (TextView) findViewById (R.id.msg_body);
        msg_body.setText (AppState.selectedMessage.getBody ());
        // An empty body, or one starting with anything other than a Latin letter, keeps the
        // gravity set by the layout.
        if ((AppState.selectedMessage.getBody ().length () > 0) && isLetter (AppState.selectedMessage.getBody ().charAt (0))) msg_body.setGravity (Gravity.LEFT);

        TextView msg_exp = (TextView) findViewById (R.id.msg_exp);
        // Only the day, month and year of the end date are shown, without its time.
        msg_exp.setText (twoDigits(exp.get(Calendar.DAY_OF_MONTH)) + "/" + twoDigits(exp.get(Calendar.MONTH) + 1) + "/" + exp.get(Calendar.YEAR));

        TextView msg_importance = (TextView) findViewById (R.id.msg_importance);
        // A push level of exactly 2 is labelled important; any other value is shown as a regular
        // message.
        msg_importance.setText (AppState.selectedMessage.getPnLevel () == 2 ? R.string.important_message : R.string.regular_message);

        TextView msg_pn = (TextView) findViewById (R.id.msg_pn);
        msg_pn.setText (AppState.selectedMessage.getPnRecipients () + " " + getResources ().getString (R.string.push_notifications));
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        // The settings item is consumed without doing anything, the home arrow closes the screen,
        // and anything else goes to the default handling.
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
