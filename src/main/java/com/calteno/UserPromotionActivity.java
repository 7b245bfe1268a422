/*
 * Runs a screen that first loads the current promotion settings, then looks up one user's
 * promotion by a numeric id typed into a search field and lets the user change that promotion. A
 * type 2 promotion shows a points counter with plus, minus and typed-value edits. Any other type
 * shows either a numbered ticket grid with add and remove buttons or, when there is no promotion,
 * a plain panel. Every edit changes the fetched JSON object first, sends the whole object through
 * Promo.updatePromo, and undoes the change unless the reply is exactly "true". The search handler
 * reads the promotion, pointsMode and hasPromo fields, so the first load must finish before a
 * lookup. The shared requestInFlight flag lets only one points or ticket save run at a time. The
 * search field swaps between a search icon and a clear icon, and tapping the clear icon empties
 * the field and hides all three result panels.
 */
package com.calteno;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPromotionActivity extends AppCompatActivity {
    /**
     * Filled in by the first loader in onCreate and never replaced afterwards. Lookups read its
     * maximum points, ticket count and comments as the limits and the text for the fetched user's
     * data.
     */
    Promo promotion;
    /**
     * True only when the promotion type is 2. Each lookup uses it to choose between the points
     * panel and the ticket panels.
     */
    boolean pointsMode = false;
    /**
     * Shared by all five points and ticket save handlers of the current lookup. It starts false,
     * each save result callback clears it, and the points branch of a lookup clears it again when
     * it wires new handlers.
     */
    boolean requestInFlight = false;
    /**
     * False when the promotion's own limit is zero: max points in points mode, ticket count
     * otherwise. It picks the title and, in ticket mode, the panel.
     */
    boolean hasPromo = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_promotion);
        // Sets up the title bar once with the layout's title, before the promotion is known. The
        // loader below repeats this after it picks the final title.
        AppState.setupTitleBar(this, null, null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The OK result is set before anything loads, so it is what the caller receives however
        // this screen is closed.
        setResult(Activity.RESULT_OK);
        try {
            // The Callable given to execute supplies the value, and compute() reads it as
            // typedResult. The fields it sets here are the state that every later lookup depends
            // on.
            new BackgroundLoader(this, new ResultCallable<Promo>() {
                @Override
                public Void compute() {
                    promotion = typedResult;
                    // Any type other than 2 counts as ticket mode.
                    pointsMode = (promotion.getType() == 2) ? true : false;
                    // The nested conditional reads: points mode needs a non-zero max, ticket mode
                    // a non-zero ticket count. Example: type 2 with max points 0 gives hasPromo
                    // false; type 1 with 10 tickets gives true.
                    hasPromo = pointsMode ? (promotion.getMaxPoints() == 0) ? false : true : (promotion.getTicketNumber() == 0) ? false : true;
                    // With no promotion the screen is titled for membership renewal. Otherwise the
                    // title names the kind of update.
                    if(!hasPromo) {
                        setTitle(R.string.renew_membership);
                    } else {
                        setTitle(pointsMode ? R.string.update_promotion_points : R.string.update_promotion_tickets);
                    }
                    // Runs the title bar setup and up navigation again after setTitle, so the bar
                    // reflects the title chosen here.
                    AppState.setupTitleBar(UserPromotionActivity.this, null, null);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    return null;
                }
            }).execute(new Callable<Promo>() {
                @Override
                public Promo call() throws Exception {
                    // Builds the promotion from the current session. Any exception it throws is
                    // handled by the loader, not by the catch below.
                    return new Promo(AppState.session);
                }
            });
        } catch (Exception e) {
            // If starting the load fails, the error is only printed, and promotion stays null with
            // both flags false.
            e.printStackTrace();
        }
        ((EditText) findViewById(R.id.promotion_search)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the keyboard's search action or an Enter key. The event is null for pure
                // IME actions, hence the null check before reading its key code.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||  (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    try {
                        // Each search fetches one user's promotion as a JSONObject. The compute()
                        // below wires every panel and button from that object.
                        new BackgroundLoader<JSONObject>(UserPromotionActivity.this, new ResultCallable<JSONObject>() {
                            @Override
                            public Void compute() throws JSONException {
                                // Each listener created below captures this same object, so all
                                // edits within one lookup accumulate in it. The next lookup sets
                                // new listeners bound to a fresh object.
                                final JSONObject promoJson = typedResult;
                                // A null result means no user was found, and only the toast at the
                                // end runs.
                                if(promoJson != null) {
                                    // GroupID is written into the object, so every later
                                    // updatePromo call from this lookup sends it along with the
                                    // other fields.
                                    promoJson.put("GroupID", AppState.apiClient.getGroupId());
                                    if(pointsMode) {
                                        // Only the points panel is made visible here. The ticket
                                        // and no-promotion panels are left as they were.
                                        findViewById(R.id.points_layout).setVisibility(View.VISIBLE);
                                        ((TextView) findViewById(R.id.points_text)).setText(""+promoJson.getInt("Points"));
                                        // Cleared on each new points lookup, so a fresh set of
                                        // handlers starts unblocked.
                                        requestInFlight = false;
                                        // The plus button adds one point. Example: with max 10 and
                                        // 10 points, 11 > 10 so the click does nothing; with 9
                                        // points it stores 10 and saves.
                                        findViewById(R.id.plus_button).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                try {
                                                    // Points may only rise to promotion.getMaxPoints().
                                                    // The JSON value changes before the save is sent and
                                                    // is reverted if the reply is not "true". Only the
                                                    // displayed text waits for a "true" reply.
                                                    if(promoJson.getInt("Points") + 1 <= promotion.getMaxPoints() && !requestInFlight) {
                                                        promoJson.put("Points", promoJson.getInt("Points") + 1);
                                                        // Set here, before the save starts, and cleared in the result callback.
                                                        // Every plus, minus, typed-value and ticket handler checks it first, so
                                                        // clicks are ignored while a save is pending.
                                                        requestInFlight = true;
                                                        new BackgroundLoader<String>(UserPromotionActivity.this, new ResultCallable<String>() {
                                                            @Override
                                                            public Void compute() throws JSONException {
                                                                // Any reply other than "true" is shown as the error
                                                                // text, and the point just added is taken back. On
                                                                // success the label is refreshed from the JSON
                                                                // value.
                                                                if(!typedResult.equals("true")) {
                                                                    Toast.makeText(UserPromotionActivity.this, "Error updating : " + typedResult, Toast.LENGTH_LONG).show();
                                                                    promoJson.put("Points", promoJson.getInt("Points") - 1);
                                                                } else {
                                                                    ((TextView) findViewById(R.id.points_text)).setText(""+promoJson.getInt("Points"));
                                                                }
                                                                requestInFlight = false;
                                                                return null;
                                                            }
                                                        }).execute(new Callable<String>() {
                                                            @Override
                                                            public String call() {
                                                                // Sends the whole object, with GroupID and the new
                                                                // points, not just the changed field.
                                                                return Promo.updatePromo(AppState.session, promoJson);
                                                            }
                                                        });
                                                    }
                                                } catch (Exception ignored) {}
                                            }
                                        });
                                        // The minus button removes one point, but points never go
                                        // below 0. Example: 0 points gives -1 < 0, so the click is
                                        // ignored.
                                        findViewById(R.id.minus_button).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                try {
                                                    if(promoJson.getInt("Points") - 1 >= 0 && !requestInFlight) {
                                                        promoJson.put("Points", promoJson.getInt("Points") - 1);
                                                        requestInFlight = true;
                                                        new BackgroundLoader<String>(UserPromotionActivity.this, new ResultCallable<String>() {
                                                            @Override
                                                            public Void compute() throws JSONException {
                                                                if(!typedResult.equals("true")) {
                                                                    Toast.makeText(UserPromotionActivity.this, "Error updating : " + typedResult, Toast.LENGTH_LONG).show();
                                                                    // Undoes the decrement by adding the point back, so
                                                                    // the JSON matches the last value the server
                                                                    // accepted.
                                                                    promoJson.put("Points", promoJson.getInt("Points") + 1);
                                                                } else {
                                                                    ((TextView) findViewById(R.id.points_text)).setText(""+promoJson.getInt("Points"));
                                                                }
                                                                requestInFlight = false;
                                                                return null;
                                                            }
                                                        }).execute(new Callable<String>() {
                                                            @Override
                                                            public String call() {
                                                                return Promo.updatePromo(AppState.session, promoJson);
                                                            }
                                                        });
                                                    }
                                                } catch (Exception ignored) {}
                                            }
                                        });
                                        ((EditText) findViewById(R.id.points_text)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                            @Override
                                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                                boolean handled = false;
                                                if (actionId == EditorInfo.IME_ACTION_DONE ||  (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                                                    try {
                                                        // The text must parse as an int within 0 and max
                                                        // points. Non-numeric text throws and is swallowed
                                                        // by the catch, so nothing is saved. Example: max
                                                        // 50, typed 60 fails the upper bound.
                                                        if(Integer.valueOf(v.getText().toString()) >= 0 && Integer.valueOf(v.getText().toString()) <= promotion.getMaxPoints() && !requestInFlight) {
                                                            // The old value is kept because a typed jump can be
                                                            // of any size. A failed save must restore this exact
                                                            // number, not add or subtract one.
                                                            final int savedPoints = promoJson.getInt("Points");
                                                            promoJson.put("Points", Integer.valueOf(v.getText().toString()));
                                                            requestInFlight = true;
                                                            new BackgroundLoader<String>(UserPromotionActivity.this, new ResultCallable<String>() {
                                                                @Override
                                                                public Void compute() throws JSONException {
                                                                    if(!typedResult.equals("true")) {
                                                                        Toast.makeText(UserPromotionActivity.this, "Error updating : " + typedResult, Toast.LENGTH_LONG).show();
                                                                        // Only promoJson is restored here. The field still
                                                                        // shows the typed text until the next successful
                                                                        // save or lookup.
                                                                        promoJson.put("Points", savedPoints);
                                                                    } else {
                                                                        ((TextView) findViewById(R.id.points_text)).setText(""+promoJson.getInt("Points"));
                                                                    }
                                                                    requestInFlight = false;
                                                                    return null;
                                                                }
                                                            }).execute(new Callable<String>() {
                                                                @Override
                                                                public String call() {
                                                                    return Promo.updatePromo(AppState.session, promoJson);
                                                                }
                                                            });
                                                            // Set only when a save actually starts. An
                                                            // out-of-range, non-numeric or blocked entry leaves
                                                            // it false.
                                                            handled = true;
                                                        }
                                                    } catch (Exception ignored) {}
                                                }
                                                // Returning false lets the framework apply its
                                                // default handling of the action.
                                                return handled;
                                            }
                                        });
                                    } else {
                                        // In ticket mode with no promotion, only the plain panel
                                        // is shown, and no grid or ticket buttons are set up.
                                        if(!hasPromo) {
                                            findViewById(R.id.nopromo_layout).setVisibility(View.VISIBLE);
                                        } else {
                                            findViewById(R.id.tickets_layout).setVisibility(View.VISIBLE);
                                            ((TextView) findViewById(R.id.tickets_text)).setText(promotion.getComments());
                                            final LinearLayout leftContainer = (LinearLayout) findViewById(R.id.ticket_container_left);
                                            final LinearLayout rightContainer = (LinearLayout) findViewById(R.id.ticket_container_right);
                                            // Both columns are emptied first, so a second lookup
                                            // rebuilds the grid instead of appending to the old
                                            // one.
                                            leftContainer.removeAllViews();
                                            rightContainer.removeAllViews();
                                            final int ticketNumber = promotion.getTicketNumber();
                                            // An odd ticket count leaves one spare cell, which
                                            // becomes the gift image.
                                            final boolean hasGift = (ticketNumber % 2 == 1);
                                            // Rounds half up, so each column gets the larger half.
                                            // Example: 7 tickets gives round(3.5) = 4, and 6
                                            // tickets gives 3.
                                            final int half = (int) Math.round(ticketNumber / 2.0);
                                            // Each pass adds cell i to the right column and cell i
                                            // + half to the left. Example: with half 4, the right
                                            // column holds 1 to 4 and the left holds 5 to 8.
                                            for(int i = 1; i <= half; i++) {
                                                final TextView r = new TextView(UserPromotionActivity.this);
                                                r.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
                                                r.setBackgroundResource(R.drawable.ticket_background);
                                                r.setGravity(Gravity.CENTER);
                                                r.setTextSize(22.0f);
                                                r.setText(String.valueOf(i));
                                                // Cells numbered up to the user's current
                                                // TicketNumber are greyed out, marking tickets
                                                // already used.
                                                if(i <= promoJson.getInt("TicketNumber")) r.setBackgroundResource(R.drawable.ticket_background_grey);
                                                rightContainer.addView(r);
                                                final TextView s = new TextView(UserPromotionActivity.this);
                                                s.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
                                                s.setBackgroundResource(R.drawable.ticket_background);
                                                s.setGravity(Gravity.CENTER);
                                                s.setTextSize(22.0f);
                                                s.setText(String.valueOf(i + half));
                                                // The same used-ticket rule for the left column,
                                                // compared against the cell's shifted number i +
                                                // half.
                                                if(i + half <= promoJson.getInt("TicketNumber")) s.setBackgroundResource(R.drawable.ticket_background_grey);
                                                leftContainer.addView(s);
                                            }
                                            // With an odd count the last left cell is one more
                                            // than the real total. Example: 7 tickets builds cell
                                            // 8 at left index 3, and the gift replaces it.
                                            if(hasGift) {
                                                // Index half - 1 is the last left cell. The gift is
                                                // then appended at the end, so it takes the same
                                                // bottom position.
                                                leftContainer.removeViewAt(half-1);
                                                final ImageView gift = new ImageView(UserPromotionActivity.this);
                                                gift.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
                                                gift.setBackgroundResource(R.drawable.ticket_background_purple);
                                                gift.setImageResource(R.drawable.gift);
                                                leftContainer.addView(gift);
                                            }
                                            // Adds one used ticket. The cap is the promotion's
                                            // ticket count, so with an odd count the gift cell is
                                            // never greyed by this button.
                                            findViewById(R.id.add_tickets).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    int currentTicket = 0;
                                                    // If the key is missing or not an int, the count is
                                                    // taken as 0 for the limit check only. The put below
                                                    // then throws and is swallowed, so nothing is sent.
                                                    try { currentTicket = promoJson.getInt("TicketNumber"); } catch (Exception ignored) { }
                                                    currentTicket ++;
                                                    // Example: 7 tickets with 7 used gives 8 > 7, so the
                                                    // click is ignored.
                                                    if(currentTicket <= promotion.getTicketNumber() && !requestInFlight) {
                                                        try {
                                                            promoJson.put("TicketNumber", promoJson.getInt("TicketNumber") + 1);
                                                            requestInFlight = true;
                                                            new BackgroundLoader<String>(UserPromotionActivity.this, new ResultCallable<String>() {
                                                                @Override
                                                                public Void compute() throws JSONException {
                                                                    // A failed save is undone in promoJson and leaves the
                                                                    // grid as it was.
                                                                    if(!typedResult.equals("true")) {
                                                                        Toast.makeText(UserPromotionActivity.this, "Error updating : " + typedResult, Toast.LENGTH_LONG).show();
                                                                        promoJson.put("TicketNumber", promoJson.getInt("TicketNumber") - 1);
                                                                        requestInFlight = false;
                                                                        return null;
                                                                    }
                                                                    // Maps the new count to a cell. Example: half 4 and
                                                                    // count 6 gives 6 > 4, so left child 6 - 4 - 1 = 1,
                                                                    // the cell labelled 6, turns grey.
                                                                    if(promoJson.getInt("TicketNumber") <= half) {
                                                                        rightContainer.getChildAt(promoJson.getInt("TicketNumber") - 1).setBackgroundResource(R.drawable.ticket_background_grey);
                                                                    } else {
                                                                        leftContainer.getChildAt(promoJson.getInt("TicketNumber") - half - 1).setBackgroundResource(R.drawable.ticket_background_grey);
                                                                    }
                                                                    requestInFlight = false;
                                                                    return null;
                                                                }
                                                            }).execute(new Callable<String>() {
                                                                @Override
                                                                public String call() {
                                                                    return Promo.updatePromo(AppState.session, promoJson);
                                                                }
                                                            });
                                                        } catch (Exception ignored) {}
                                                    }
                                                }
                                            });
                                            // Removes one used ticket, never going below 0. On
                                            // success the cell that was last greyed goes back to
                                            // the normal background.
                                            findViewById(R.id.remove_tickets).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    int currentTicket = 0;
                                                    try { currentTicket = promoJson.getInt("TicketNumber"); } catch (Exception ignored) { }
                                                    currentTicket --;
                                                    // Example: with 0 used, -1 < 0 so the click is
                                                    // ignored.
                                                    if(currentTicket >= 0 && !requestInFlight) {
                                                        try {
                                                            promoJson.put("TicketNumber", promoJson.getInt("TicketNumber") - 1);
                                                            requestInFlight = true;
                                                            new BackgroundLoader<String>(UserPromotionActivity.this, new ResultCallable<String>() {
                                                                @Override
                                                                public Void compute() throws JSONException {
                                                                    if(!typedResult.equals("true")) {
                                                                        Toast.makeText(UserPromotionActivity.this, "Error updating : " + typedResult, Toast.LENGTH_LONG).show();
                                                                        promoJson.put("TicketNumber", promoJson.getInt("TicketNumber") + 1);
                                                                        requestInFlight = false;
                                                                        return null;
                                                                    }
                                                                    // The count has already been lowered, so the freed
                                                                    // cell is number count + 1. Example: half 4, going
                                                                    // from 3 to 2 resets right child 2, the cell
                                                                    // labelled 3.
                                                                    if(promoJson.getInt("TicketNumber") + 1 <= half) {
                                                                        rightContainer.getChildAt(promoJson.getInt("TicketNumber")).setBackgroundResource(R.drawable.ticket_background);
                                                                        ((TextView)rightContainer.getChildAt(promoJson.getInt("TicketNumber"))).setText("" + (promoJson.getInt("TicketNumber") + 1));
                                                                    } else {
                                                                        // Example: half 4, going from 6 to 5 resets left
                                                                        // child 5 - 4 = 1, the cell labelled 6. Its label is
                                                                        // also rewritten to 6.
                                                                        leftContainer.getChildAt(promoJson.getInt("TicketNumber") - half).setBackgroundResource(R.drawable.ticket_background);
                                                                        ((TextView)leftContainer.getChildAt(promoJson.getInt("TicketNumber") - half)).setText("" + (promoJson.getInt("TicketNumber") + 1));
                                                                    }
                                                                    requestInFlight = false;
                                                                    return null;
                                                                }
                                                            }).execute(new Callable<String>() {
                                                                @Override
                                                                public String call() {
                                                                    return Promo.updatePromo(AppState.session, promoJson);
                                                                }
                                                            });
                                                        } catch (Exception ignored) {}
                                                    }
                                                }
                                            });
                                        }
                                    }
                                    // A single renew handler is shared by the three renew buttons.
                                    // It lets the user pick a new expiration date, which may not
                                    // be earlier than the stored one.
                                    View.OnClickListener onRenew = new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            try {
                                                // The stored expiration must have the form
                                                // year-month-day with a 1-based month. A missing
                                                // part or non-numeric part throws, and the catch
                                                // below only prints it.
                                                final String[] expiration = promoJson.getString("Expiration").split("-");
                                                // The dialog opens on the stored expiration date.
                                                // The validation time from the API client is added
                                                // to the 0-based month index.
                                                DatePickerDialog dialog = new DatePickerDialog(UserPromotionActivity.this, new DatePickerDialog.OnDateSetListener() {
                                                    @Override
                                                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                                                        try {
                                                            Calendar current = Calendar.getInstance();
                                                            Calendar chosen = Calendar.getInstance();
                                                            // Both calendars come from getInstance, so only the
                                                            // year, month and day are replaced. The time-of-day
                                                            // fields stay as created.
                                                            chosen.set(year, month, dayOfMonth);
                                                            // Calendar months are 0-based, so the stored month
                                                            // has 1 subtracted. Example: "2016-03-15" becomes
                                                            // year 2016, month 2, day 15.
                                                            current.set(Integer.valueOf(expiration[0]), Integer.valueOf(expiration[1]) - 1, Integer.valueOf(expiration[2]));
                                                            // A date earlier than the stored expiration is
                                                            // refused with a toast and nothing is saved. The
                                                            // same day or any later date goes through.
                                                            if(chosen.before(current) && !current.before(chosen)) {
                                                                Toast.makeText(UserPromotionActivity.this, "You can't make the expiration earlier!", Toast.LENGTH_LONG).show();
                                                            } else {
                                                                // Written without zero padding. Example: picking 5
                                                                // March 2016 stores "2016-3-5", which still splits
                                                                // and parses the same way on the next renew.
                                                                promoJson.put("Expiration", year + "-" + (month + 1) + "-" + dayOfMonth);
                                                                new BackgroundLoader<String>(UserPromotionActivity.this, new ResultCallable<String>() {
                                                                    @Override
                                                                    public Void compute() throws JSONException {
                                                                        // A failed save shows its error and puts the stored
                                                                        // expiration back.
                                                                        if(!typedResult.equals("true")) {
                                                                            Toast.makeText(UserPromotionActivity.this, "Error updating : " + typedResult, Toast.LENGTH_LONG).show();
                                                                            // Rebuilds the original string from its three parts,
                                                                            // so the stored text comes back as it was, apart
                                                                            // from the split and join.
                                                                            promoJson.put("Expiration", expiration[0] + "-" + expiration[1] + "-" + expiration[2]);
                                                                        } else {
                                                                            // This save does not use requestInFlight, so a renew
                                                                            // can run alongside a points or ticket save.
                                                                            Toast.makeText(UserPromotionActivity.this, "Renewed successfully", Toast.LENGTH_LONG).show();
                                                                        }
                                                                        return null;
                                                                    }
                                                                }).execute(new Callable<String>() {
                                                                    @Override
                                                                    public String call() {
                                                                        return Promo.updatePromo(AppState.session, promoJson);
                                                                    }
                                                                });
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }, Integer.valueOf(expiration[0]), Integer.valueOf(expiration[1]) - 1 + AppState.apiClient.getValidationTime(), Integer.valueOf(expiration[2]));

                                                // Only shown after the listener and start date are
                                                // set. A parse failure above skips the dialog
                                                // entirely.
                                                dialog.show();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    };
                                    // When the expiration year is 2014 or earlier, the three renew
                                    // buttons are hidden rather than wired to the dialog; otherwise
                                    // they are shown.
                                    if(Integer.valueOf(promoJson.getString("Expiration").split("-")[0]) <= 2014) {
                                        findViewById(R.id.renew_tickets).setVisibility(View.GONE);
                                        findViewById(R.id.renew_points).setVisibility(View.GONE);
                                        findViewById(R.id.renew_nopromo).setVisibility(View.GONE);
                                    } else {
                                        findViewById(R.id.renew_tickets).setVisibility(View.VISIBLE);
                                        findViewById(R.id.renew_points).setVisibility(View.VISIBLE);
                                        findViewById(R.id.renew_nopromo).setVisibility(View.VISIBLE);
                                        // The same handler serves all three buttons, since all
                                        // edit the same promoJson field.
                                        findViewById(R.id.renew_tickets).setOnClickListener(onRenew);
                                        findViewById(R.id.renew_points).setOnClickListener(onRenew);
                                        findViewById(R.id.renew_nopromo).setOnClickListener(onRenew);
                                    }
                                } else {
                                    // Shown when the lookup returns null.
                                    Toast.makeText(UserPromotionActivity.this, R.string.user_not_found, Toast.LENGTH_SHORT).show();
                                }
                                return null;
                            }
                        }).execute(new Callable<JSONObject>() {
                            @Override
                            public JSONObject call() {
                                // The search text is parsed as a decimal int inside the call. A
                                // non-numeric entry therefore fails there rather than in this
                                // handler.
                                return Promo.getUserPromo(AppState.session, Integer.valueOf(((EditText) findViewById(R.id.promotion_search)).getText().toString()));
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Always false, even after starting a lookup, so the editor's default action
                // handling still runs.
                return false;
            }
        });
        ((EditText) findViewById(R.id.promotion_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field shows the search icon. Any text swaps it for the clear icon that
                // the touch listener below reacts to.
                if(((TextView) findViewById(R.id.promotion_search)).getText().toString().equals("")) {
                    Drawable searchIcon;
                    searchIcon = getResources().getDrawable(R.drawable.search);
                    searchIcon.setBounds(0, 0, searchIcon.getIntrinsicWidth(), searchIcon.getIntrinsicHeight());
                    ((TextView) findViewById(R.id.promotion_search)).setCompoundDrawables(searchIcon, null, null, null);
                } else {
                    Drawable searchIcon, clearIcon;
                    clearIcon = getResources().getDrawable(R.drawable.x);
                    searchIcon = getResources().getDrawable(R.drawable.search);
                    // The clear icon is sized to the search icon's intrinsic size, so both take
                    // the same box and the text does not shift when they swap.
                    clearIcon.setBounds(0, 0, searchIcon.getIntrinsicWidth(), searchIcon.getIntrinsicHeight());
                    ((TextView) findViewById(R.id.promotion_search)).setCompoundDrawables(clearIcon, null, null, null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        // Tapping the leading icon of a non-empty search field clears it and hides the result panels
        findViewById(R.id.promotion_search).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts only when the finger lifts, and only on a non-empty field, where the
                // watcher has set the clear icon as the left drawable.
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    if(!((TextView) v).getText().toString().equals("")) {
                        // Index 0 is the left compound drawable. Its bounds were set to start at
                        // 0,0, so they are tested against touch coordinates in the view.
                        Rect bounds = ((TextView)v).getCompoundDrawables()[0].getBounds();
                        // Converts 13 dp to pixels, rounding to nearest. Example: density 2.0
                        // gives (int)(26 + 0.5) = 26.
                        int padding = (int) (13.0f * getResources().getDisplayMetrics().density + 0.5);
                        int evX = (int) event.getX(),
                                evY = (int) event.getY();
                        // When the raw touch misses, the point is shifted back by the padding, and
                        // any coordinate that would be zero or less keeps its raw value.
                        if (!bounds.contains(evX, evY)) {
                            evX -= padding;
                            evY -= padding;
                            if (evX <= 0) evX = (int) event.getX();
                            if (evY <= 0) evY = (int) event.getY();
                            // Lowering y to x widens the hit area downward. Example: 48 px icon,
                            // 26 px padding, touch (40, 90) shifts to (14, 64), then y becomes 14,
                            // inside the icon.
                            if (evX < evY) evY = evX;
                        }
                        // A hit clears the text and restores the search icon. The text watcher
                        // also fires for this change.
                        if (bounds.contains(evX, evY)) {
                            ((TextView) v).setText("");
                            Drawable searchIcon = getResources().getDrawable(R.drawable.search);
                            searchIcon.setBounds(0, 0, searchIcon.getIntrinsicWidth(), searchIcon.getIntrinsicHeight());
                            ((TextView) v).setCompoundDrawables(searchIcon, null, null, null);
                            // All three result panels are hidden so no earlier user's data remains
                            // on screen.
                            findViewById(R.id.points_layout).setVisibility(View.GONE);
                            findViewById(R.id.tickets_layout).setVisibility(View.GONE);
                            findViewById(R.id.nopromo_layout).setVisibility(View.GONE);
                        }
                    }
                }
                // Returns false so the field still handles the touch for focus and cursor
                // placement.
                return false;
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
        // Handle item selection
        switch (item.getItemId()) {
            // Settings is consumed and does nothing.
            case R.id.action_settings:
                break;
            // The up arrow enabled in onCreate closes the screen, which returns the OK result set
            // there.
            case android.R.id.home:
                finish();
                break;
            // Any other item goes to the default handling.
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
