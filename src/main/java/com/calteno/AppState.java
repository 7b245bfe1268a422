/*
 * Holds static state shared across the app's activities: bitmaps handed from one screen to the
 * next, the selected message, the chosen and pending sub-group lists, profile, session and API
 * client objects, status flags, and a count of running background loads. Every member is static
 * and the constructor does nothing, so a value stays until some caller overwrites it and all
 * callers see it. setupTitleBar installs the custom title bar whose views, such as the loading
 * indicator, BackgroundLoader looks up later.
 */
package com.calteno;

import android.graphics.Bitmap;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import com.calteno.classes.ClassInfo;

public class AppState {
    public static Bitmap logoBitmap;
    public static Bitmap bannerBitmap;
    public static Bitmap zoomBitmap;
    public static String clubCode = "A03C";
    public static GroupMessage selectedMessage;
    private static ArrayList<ClassInfo> chosenSubGroups;
    private static ArrayList<ClassInfo> pendingSubGroups;
    public static UserDbHelper profile;
    public static Hog session = null;
    public static Group apiClient = null;
    public static boolean hasProfile = false;
    public static boolean hasSettings = false;
    public static boolean isRefreshing = false;
    /**
     * Raised in BackgroundLoader.onPreExecute and lowered in onPostExecute, for loaders given an
     * activity; the title-bar loading view is hidden when it returns to zero.
     */
    public static int loadingCount = 0;
    public static boolean isOffline = false;
    /**
     * Last array passed to UsersReportActivity.showChart.
     */
    public static int[] chartValues;
    public AppState () {
    }

    public static ArrayList<ClassInfo> getChosenSubGroups() {
        return AppState.chosenSubGroups;
    }

    /**
     * Must run before any BackgroundLoader starts for this activity, because the loader finds
     * loadingTitleBar inside the custom view set here. The main title always comes from
     * activity.getTitle(); the title argument fills the subtitle. With a null listener the
     * settings icon keeps its layout's default visibility.
     */
    public static void setupTitleBar(AppCompatActivity activity, String title, View.OnClickListener listener) {
        activity.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        activity.getSupportActionBar().setCustomView(R.layout.title_bar);
        TextView titleText =
                (TextView)activity.getSupportActionBar().getCustomView().findViewById(R.id.title);
        TextView subtitleText =
                (TextView)activity.getSupportActionBar().getCustomView().findViewById(R.id.subtitle);

        ImageView setting = (ImageView)activity.getSupportActionBar().getCustomView().findViewById(R.id.settings);
        titleText.setText(activity.getTitle());

        if (listener != null) {
            setting.setVisibility(View.VISIBLE);
            setting.setOnClickListener(listener);
        }

        if (title != null) {
            subtitleText.setVisibility(View.VISIBLE);
            subtitleText.setText(title);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleText.getLayoutParams();
            // Passing 0 as the subject removes the vertical-centering rule, so the title is no
            // longer centred once a subtitle is shown beneath it.
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            titleText.setLayoutParams(layoutParams);
        }
    }

    /**
     * Stores the caller's list itself, so later changes made through that reference show up in
     * getChosenSubGroups.
     */
    public static void setChosenSubGroups(ArrayList<ClassInfo> chosenSubGroups) {
        AppState.chosenSubGroups = chosenSubGroups;
    }

    public static ArrayList<ClassInfo> getPendingSubGroups() {
        return pendingSubGroups;
    }

    public static void setPendingSubGroups(ArrayList<ClassInfo> pendingSubGroups) {
        AppState.pendingSubGroups = pendingSubGroups;
    }
}
