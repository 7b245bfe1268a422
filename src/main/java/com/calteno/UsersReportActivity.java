/*
 * Shows a members report built from two background loads started in onCreate. The first fetches a
 * JSON report, splits the total into three numbers, passes them to showChart and fills three text
 * views. The second fetches parallel arrays of date strings and counts, parses them, finds the
 * lowest and highest count, configures a renderer and adds the view returned by c.a.a_2.a to
 * users_time_chart, with a click listener that toasts the tapped value. Each callback runs on the
 * UI thread when its own load ends, in whatever order they finish.
 */
package com.calteno;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersReportActivity extends AppCompatActivity {

    /**
     * Kept as fields so showChart can append to them and reuse the view it created earlier.
     */
    private c.a.b.a_2 chartData = new c.a.b.a_2("");
    private c.a.c.b_2 chartRenderer = new c.a.c.b_2();
    private c.a.b_2 chartView;

    /**
     * Saves values in AppState.chartValues, then for each value adds the number as both label and
     * value to chartData, plus one c.a.c.c_2 colored from the three-entry palette.
     */
    private void showChart(int[] values) {
        AppState.chartValues = values;
        int[] colors = new int[] { Color.rgb(215, 152, 189), Color.rgb(172, 37, 117), Color.rgb(248, 225, 240)};
        chartRenderer.a(false);
        chartRenderer.a(20.0f);
        chartRenderer.b(15.0f);
        chartRenderer.c(15.0f);
        chartRenderer.a(new int[] {20, 30, 15, 0});
        chartRenderer.h(true);
        chartRenderer.e(90.0f);
        chartRenderer.f(false);
        chartRenderer.h(false);
        chartRenderer.g(false);
        chartRenderer.b(false);
        chartRenderer.j(true);
        chartRenderer.d(Color.BLACK);


        for (int i = 0; i < values.length; i++) {
            chartData.a("" + values[i], values[i]);
            c.a.c.c_2 series = new c.a.c.c_2();
            // The palette index is chartData.b() minus one, wrapped by the palette size; if b()
            // returns 4, (4 - 1) % 3 = 0 picks the first color.
            series.a(colors[(chartData.b() - 1) % colors.length]);
            chartRenderer.a(series);
        }

        // The view is created and added to users_chart only on the first call; later calls call
        // chartView.d() instead of adding a second view.
        if (chartView == null) {
            chartView = c.a.a_2.a(this, chartData, chartRenderer);
            chartRenderer.i(true);
            chartRenderer.e(10);

            LinearLayout layout = (LinearLayout) findViewById(R.id.users_chart);
            layout.addView(chartView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));

        }
        else {
            chartView.d();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users_report);
        AppState.setupTitleBar(this, null, null);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Set up front so the activity reports RESULT_OK whenever it is closed.
        setResult(Activity.RESULT_OK);

        try {
            new BackgroundLoader(this, new ResultCallable() {
                @Override
                public Void call() throws JSONException {
                    // Expects a JSONObject with HighMembers, LowMembers and TotalMembers; a
                    // missing key throws JSONException and an error string from the loader makes
                    // the cast fail, both caught in BackgroundLoader.
                    JSONObject status = (JSONObject)result;
                    int[] data = new int[] { 0, 0, 0 };

                    System.out.println(status.getInt("HighMembers"));
                    data[0] = status.getInt("HighMembers");
                    data[1] = status.getInt("LowMembers");
                    // The third slice is the remainder, e.g. Total 50, High 12, Low 8 gives 30; it
                    // goes negative if High plus Low exceeds Total. Below,
                    // users_important_messages shows data[1] (LowMembers) and users_all_messages
                    // shows data[0] (HighMembers).
                    data[2] = status.getInt("TotalMembers") - data[0] - data[1];
                    showChart(data);

                    ((TextView)UsersReportActivity.this.findViewById(R.id.users_total_text)).setText("" + status.getInt("TotalMembers"));
                    ((TextView)UsersReportActivity.this.findViewById(R.id.users_important_messages)).setText("" + data[1]);
                    ((TextView)UsersReportActivity.this.findViewById(R.id.users_all_messages)).setText("" + data[0]);

                    return null;
                }
            }).execute(new Callable [] { new Callable () {
                @Override
                public JSONObject call() {
                    return AppState.apiClient.getGroupReport();
                }
            }});

            new BackgroundLoader(this, new ResultCallable() {
                @Override
                public Void call() {
                    // data[0] holds year-month-day strings split on "-", and data[1] holds integer
                    // strings at the same indexes; both need at least one entry, since data[1][0]
                    // and dates[0] are read unchecked.
                    String[][] data = (String [][])result;
                    Date[] dates = new Date[data[0].length];

                    for (int s = 0; s < data[0].length; s++) {
                        String[] pcs = data[0][s].split("-");
                        // The month string is 1-based but GregorianCalendar months are 0-based,
                        // hence the minus one: "03" becomes 2.
                        dates[s] = new GregorianCalendar(Integer.valueOf(pcs[0]), Integer.valueOf(pcs[1]) - 1, Integer.valueOf(pcs[2])).getTime();
                    }

                    // Both bounds start at the first count, so the scan begins at index 1.
                    int min = Integer.valueOf(data[1][0]), max = Integer.valueOf(data[1][0]);

                    for (int s = 1; s < data[1].length; s++) {
                        int value = Integer.valueOf(data[1][s]);
                        if (value < min)
                            min = value;
                        if (value > max)
                            max = value;
                    }

                    c.a.b.d newm = new c.a.b.d("All Members");
                    for (int s = 0; s < dates.length; s++)
                        newm.a(dates[s], Integer.valueOf(data[1][s]));
                    c.a.b.e dataset = new c.a.b.e();
                    dataset.a(newm);

                    c.a.c.e points = new c.a.c.e();
                    points.a(Color.argb(255, 118, 197, 149));
                    points.a(c.a.a.g.CIRCLE);
                    points.b(true);
                    points.a(2.0f);
                    points.a(false);

                    final c.a.c.d renderer = new c.a.c.d();
                    renderer.a(true);
                    renderer.b(Color.rgb(248, 248, 248));
                    renderer.r(Color.rgb(248, 248, 248));
                    renderer.b(15.0f);
                    renderer.h(true);
                    renderer.f(false);
                    renderer.g(true);
                    renderer.b(true);
                    renderer.d(Color.BLACK);
                    renderer.c(Color.BLACK);
                    renderer.v(Color.BLACK);
                    renderer.e(true);

                    // Bounds are padded by one and the lower one is kept at zero or above: min 3
                    // and max 10 give 2 and 11, and min 0 gives 0.
                    renderer.a(Math.max(min - 1.0, 0));
                    renderer.b(max + 1.0);

                    renderer.a(new int[] {20, -1, 10, 20});
                    renderer.a(Paint.Align.LEFT);
                    renderer.f(-10.0f);
                    renderer.a(0, Color.rgb(248, 248, 248));
                    // Times are widened by one day (1000*60*60*24 = 86,400,000 ms, within int
                    // range) on each side, and counts by 5 with the lower bound floored at 0.
                    renderer.b(new double[] {dates[0].getTime() - 1000*60*60*24, dates[dates.length-1].getTime() + 1000 * 60 * 60 * 24, Math.max(min - 5, 0), max + 5});
                    renderer.a(new double[] {dates[0].getTime() - 1000*60*60*24, dates[dates.length-1].getTime() + 1000*60*60*24, Math.max(min - 5.0, 0.0), max + 5});
                    renderer.a(points);

                    LinearLayout layout = (LinearLayout) findViewById(R.id.users_time_chart);
                    final c.a.b_2 chart = c.a.a_2.a(getBaseContext(), dataset, renderer, "dd/MM/yyyy");
                    renderer.i(true);
                    renderer.e(10);

                    // When getCurrentSeriesAndPoint returns null nothing happens; otherwise b() is
                    // read as milliseconds and formatted dd/MM/yyyy, and c() is truncated to an
                    // int for the toast.
                    chart.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Format format = new SimpleDateFormat("dd/MM/yyyy");
                            c.a.b.c_2 currentSeries = chart.getCurrentSeriesAndPoint();
                            if (currentSeries != null) {
                                currentSeries.a();
                                String seriesTitle = getResources().getString(R.string.users_in);
                                String date = format.format(new Date((long) currentSeries.b()));
                                int value = (int)(currentSeries.c());
                                Toast.makeText(getBaseContext(), seriesTitle + " " + date + " : " + value,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    layout.addView(chart);
                    return null;
                }
            }).execute(new Callable [] { new Callable<String [][]>() {
                @Override
                public String[][] call() {
                    // History is always requested from the same fixed start argument.
                    return AppState.apiClient.getHistory("2015-10-01");
                }
            }});
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without any action, and the home (up) button closes the
        // activity.
        if (id == R.id.action_settings) {
            return true;
        }else if (id == android.R.id.home) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
