/*
 * Drives the main dashboard screen. On creation it shows a one-time splash, then a background
 * loader fetches the server's app version and rebuilds the session from saved credentials. Its
 * callback either sends the user to login, blocks an outdated build, or loads the dashboard and
 * builds the side menu dialog. The dashboard fills in through nested BackgroundLoader stages, each
 * started from the previous stage's callback: group, group report, last message's open count, then
 * a ServerTask. handleResponse applies a ServerResponse's sub-groups and finally wires the main
 * buttons, which sets AppState.isOffline so the title-bar button starts opening the side menu.
 * State shared with other screens lives in static AppState fields.
 */
package com.calteno;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

import com.calteno.utils.ServerResponse;
import com.calteno.utils.ServerTask;

/**
 * Activity for the dashboard; every stage writes into static AppState fields, so values set here
 * outlive this instance and are read again when the screen is recreated.
 */
public class MainActivity extends AppCompatActivity {
	/**
	 * Set only when the splash was shown in onCreate; onResume checks it before scheduling the
	 * dismissal.
	 */
	Dialog splashDialog;
	/**
	 * Stays null until the version check's callback builds it, so the menu button listener must
	 * check it before use.
	 */
	Dialog leftMenuDialog;
	private c.a.b.a_2 chartSeries = new c.a.b.a_2("");
	private c.a.c.b_2 chartRenderer = new c.a.c.b_2();
	/**
	 * Created on the first drawChart call and kept for later redraws.
	 */
	private c.a.b_2 chartView;
	/**
	 * Group report JSON, filled by loadDashboard's second stage; handleResponse reads TotalMembers
	 * from it later, so it must be set before that response is handled.
	 */
	private JSONObject statsJson;
	/**
	 * Request codes passed to startActivityForResult; onActivityResult does not tell them apart.
	 */
	public final int resultSettings = 1, resultNewMessage = 2, resultMessages = 3, resultNewUser = 4;
	public final int resultUsers = 5, resultPromotion = 6, resultQRCode = 7;
	/**
	 * Result of the last version check; it becomes false when onCreate fails or the server reports
	 * a newer version.
	 */
	boolean versionOk = true;
	
	/**
	 * Saves the values in AppState.chartValues, then rebuilds the series with one labelled slice
	 * per value. The view is built and added to the chart layout only on the first call; later
	 * calls reuse it and call d() on it instead.
	 */
	private void drawChart(int[] values) {
		AppState.chartValues = values;
		int[] colors = new int[] {
				0xffd798bd, 0xffac2575, 0xfff8e1f0
		};
		
		chartRenderer.a(false);
		chartRenderer.a(20f);
		chartRenderer.b(15f);
		chartRenderer.c(15f);
		chartRenderer.a(new int[] {
				20, 30, 15, 0
		});
		chartRenderer.h(true);
		chartRenderer.e(90f);
		chartRenderer.f(false);
		chartRenderer.h(false);
		chartRenderer.g(false);
		chartRenderer.b(false);
		chartRenderer.j(true);
		chartRenderer.d(Color.BLACK);
		
		chartSeries.a();
		for (int i = 0; i < values.length; i++) {
			chartSeries.a("" + values[i], values[i]);
			c.a.c.c_2 seriesRenderer = new c.a.c.c_2();
			// The index is reduced modulo the palette's length, so a count past three wraps back
			// to the first color.
			seriesRenderer.a(colors[(chartSeries.b() - 1) % colors.length]);
			chartRenderer.a(seriesRenderer);
		}
		
		// The view is attached only once, so repeated dashboard reloads do not stack charts in the
		// layout.
		if (this.chartView == null) {
			this.chartView = c.a.a_2.a(this, chartSeries, chartRenderer);
			chartRenderer.i(true);
			chartRenderer.e(10);
			
			final LinearLayout ll = (LinearLayout)this.findViewById(R.id.chart);
			ll.addView(this.chartView,  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
		} else this.chartView.d();
	}
	
	/**
	 * Setup the left menu button in the title bar.
	 */
	private void setupMenuButton() {
		// Exceptions from title-bar setup are only printed, so a failure leaves the screen without
		// a working menu button.
		try {
			AppState.setupTitleBar(this, null, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The menu is built once the version check is back, which a recreated screen may still await.
					if (AppState.isOffline == true && leftMenuDialog != null) {
						// The dialog is shown first and the panel made visible, because closing
						// hides both; the slide animation then brings the panel in.
						leftMenuDialog.show();
						leftMenuDialog.findViewById(R.id.left_menu).setVisibility(View.VISIBLE);
						Animation animSlide = AnimationUtils.loadAnimation(leftMenuDialog.getContext(),
								R.anim.slide);
						animSlide.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationEnd(Animation animation) {
							}
							@Override
							public void onAnimationRepeat(Animation animation) {
							}
							@Override
							public void onAnimationStart(Animation animation) {
							}
						});
						leftMenuDialog.findViewById(R.id.left_menu).startAnimation(animSlide);
					}
					
				}
			});
		} catch (Exception ex) { ex.printStackTrace(); }
	}
	
	/**
	 * Configure the main screen's buttons to their specific functions.
	 * Show or hide buttons according to credentials.
	 */
	private void setupMainButtons() {
		// Setting this flag is what lets the title-bar button open the side menu, so the menu
		// stays inert until this method has run.
		AppState.isOffline = true;
		if (AppState.session.canSendMessages()) {
			findViewById(R.id.newMessageButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getApplicationContext(), NewMessageActivity.class);
					startActivityForResult(i, resultNewMessage);
				}
				});
			
			findViewById(R.id.messagesButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getApplicationContext(), MessagesActivity.class);
					startActivityForResult(i, resultMessages);
				}
				});
		} else {
			// Hiding a pane also drops the holder's background for plain white; the users branch
			// below does the same.
			findViewById(R.id.pane_holder).setBackgroundResource(0);
			findViewById(R.id.pane_holder).setBackgroundColor(Color.WHITE);
			findViewById(R.id.messages_pane).setVisibility(View.GONE);
		}
		
		if (AppState.session.canUpdatePromotions()) {
			// The new-user button is greyed out and given no listener when the client disallows
			// new users or reports any non-empty restriction.
			if (!AppState.apiClient.allowsNewUsers() || !AppState.apiClient.getNewUserRestriction().equals("")) {
				ColorMatrix matrix = new ColorMatrix();
				matrix.setSaturation(0);
				ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
				((ImageView)findViewById(R.id.newUserButton)).setColorFilter(filter);
				// Alpha is forced to 1 in both branches, so the button looks fully opaque whether
				// or not it is enabled.
				findViewById(R.id.newUserButton).setAlpha(1);
			} else {
				findViewById(R.id.newUserButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(getApplicationContext(), NewUserActivity.class);
						startActivityForResult(i, resultNewUser);
					}
				});
				
				((ImageView)findViewById(R.id.newUserButton)).setColorFilter(null);
				findViewById(R.id.newUserButton).setAlpha(1);
			}
			
			findViewById(R.id.usersButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getApplicationContext(), UsersReportActivity.class);
					startActivityForResult(i, resultUsers);
				}
				});
			
			findViewById(R.id.promotionButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getApplicationContext(), UserPromotionActivity.class);
					startActivityForResult(i, resultPromotion);
				}
			});
			
		} else {
			findViewById(R.id.pane_holder).setBackgroundResource(0);
			findViewById(R.id.pane_holder).setBackgroundColor(Color.WHITE);
			findViewById(R.id.users_pane).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Load the rest of the needed information
	 */
	private void loadDashboard() {
		try {
			// The session is captured before the loader starts, so the group fetch uses the
			// session current at call time.
			final Hog hog = AppState.session;
			new BackgroundLoader(this, new ResultCallable() {
				@Override
				public Void compute() {
					// Each compute casts result to the type the paired Callable in execute
					// returns; here a Group.
					AppState.apiClient = (Group) result;
					
					setTitle(getResources().getString(R.string.app_name) + " - " + AppState.apiClient.getGroupName());
					
					// Called again now that the group name is known; the listener still waits for
					// the isOffline flag.
					setupMenuButton();
					((TextView)leftMenuDialog.findViewById(R.id.group_name)).setText(AppState.apiClient.getGroupName());
					
					new BackgroundLoader(MainActivity.this, new ResultCallable() {
						@Override
						public Void compute() {
							// Stored in a field because the third stage and handleResponse both
							// read it.
							statsJson = (JSONObject) result;
							
							new BackgroundLoader(MainActivity.this, new ResultCallable() {
								@Override
								public Void compute() throws JSONException {
									// The open count of the newest message, from the Callable
									// below; zero when there are no messages.
									int messageCount = (Integer) result;
									
									((TextView)findViewById(R.id.msgmonth_text)).setText("" + statsJson.getInt("GMsMonth"));
									((TextView)findViewById(R.id.msgday_text)).setText("" + statsJson.getInt("GMsDay"));
									((TextView)findViewById(R.id.lastmsg_text)).setText("" + messageCount);
									// Without message sub-groups the pie chart is shown;
									// handleResponse switches to the text view when sub-groups are
									// on.
									if (AppState.apiClient.isMessagesSubGroups() == false) {
										findViewById(R.id.main_ll_PieData).setVisibility(View.VISIBLE);
										findViewById(R.id.main_sv_TextData).setVisibility(View.GONE);
										
										int[] chartValues = new int[] { 0, 0, 0 };
										System.out.println(statsJson.getInt("HighMembers"));
										chartValues[0] = statsJson.getInt("HighMembers");
										chartValues[1] = statsJson.getInt("LowMembers");
										// The third slice is the remainder, e.g. total 100, high
										// 30, low 20 gives 50; it goes negative if high and low
										// exceed the total.
										chartValues[2] = statsJson.getInt("TotalMembers") - chartValues[0] - chartValues[1];
										drawChart(chartValues);
										((TextView)findViewById(R.id.total_text)).setText("" + statsJson.getInt("TotalMembers"));
										
										// The threshold alert appears at most once per
										// AppState.hasProfile lifetime, since pressing OK sets the
										// flag.
										if (!AppState.hasProfile) {
											if (statsJson.getInt("GMsMonth") >= AppState.apiClient.getThreshold()) {
												new AlertDialog.Builder(MainActivity.this).setTitle("Alert")
													.setMessage(R.string.threshold)
													.setPositiveButton("OK", new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															AppState.hasProfile = true;
															dialog.dismiss();
														}
													}).setIcon(android.R.drawable.ic_dialog_alert).show();
												
											}
										}
									}
									
									// The loading mark shown here is hidden again at the top of
									// handleResponse.
									getSupportActionBar().getCustomView().findViewById(R.id.loadingTitleBar).setVisibility(View.VISIBLE);
									ServerTask task = new ServerTask(MainActivity.this);
									task.mode = 1;
									task.execute(new String[0]);
									return null;
								}
								
								@Override
								public Object call() throws JSONException {
									return compute();
								}
							}).execute(new Callable[] { new Callable() {
								public Integer compute() throws JSONException {
									int lastMsgOpenCount = 0;
									GroupMessage[] gmArray = AppState.apiClient.getMessages();
									// An empty message list yields zero without any report call;
									// otherwise only the first message is authenticated and
									// queried.
									if (gmArray.length == 0)
										lastMsgOpenCount = 0;
									else {
										gmArray[0].authenticate(AppState.session);
										lastMsgOpenCount = gmArray[0].getGmReport().getInt("OpenCount");
									}
									return lastMsgOpenCount;
								}
								
								@Override
								public Object call() throws JSONException {
									return compute();
								}
							} });
							
							return null;
						}
						
						@Override
						public Object call() {
							return compute();
						}
					}).execute(new Callable[] { new Callable() {
						public JSONObject compute() {
							// The client is authenticated with the current session before its
							// group report is requested.
							AppState.apiClient.authenticate(AppState.session);
							return AppState.apiClient.getGroupReport();
						}
						
						@Override
						public Object call() {
							return compute();
						}
					} });
					
					return null;
				}
				
				@Override
				public Object call() {
					return compute();
				}
			}).execute(new Callable[] { new Callable() {
				public Group compute() {
					return hog.getGroup();
				}
				
				@Override
				public Object call() {
					return compute();
				}
			} });
		} catch (Exception e) { e.printStackTrace(); }
		
		// Renew membership button
		try {
			// Runs alongside the dashboard chain, not after it, so the promotion button text may
			// be set before or after the other stages finish.
			new BackgroundLoader(this, new ResultCallable() {
				@Override
				public Void compute() {
					Promo promo = (Promo) result;
					// Type 2 counts points; any other type counts tickets.
					boolean isPoints = promo.getType() == 2;
					// Balance is left when the relevant counter is non-zero, e.g. type 2 with max
					// points 0 gives false and the button reads renew membership.
					boolean isTrrLeft = isPoints ? promo.getMaxPoints() != 0 : promo.getTicketNumber() != 0;
					
					((Button)findViewById(R.id.promotionButton)).setText(
							isPoints ? 
									R.string.update_promotion_points :
									R.string.update_promotion_tickets);
					if (isTrrLeft == false)
						((Button)findViewById(R.id.promotionButton)).setText(R.string.renew_membership);
					
					return null;
				}
				
				@Override
				public Object call() {
					return compute();
				}
			}).execute(new Callable[] { new Callable() {
				public Promo compute() throws Exception {
					// Does the user has trr left? (shows the "renew membership" instead of the "promotion message")
					return new Promo(AppState.session);
				}
				
				@Override
				public Object call() throws Exception {
					return compute();
				}
			} });
		} catch (Exception ex) { ex.printStackTrace(); }
	}
	
	/**
	 * Hides the loading mark, stores the sub-groups and fills the text view. It always ends by
	 * wiring the main buttons, even when an error was shown.
	 */
	public void handleResponse(ServerResponse response) {
		getSupportActionBar().getCustomView().findViewById(R.id.loadingTitleBar).setVisibility(View.GONE);
		// if no error
		try {
			// The first array element as text, or the fallback when it is absent; error responses
			// are recognised by their prefixes.
			String errorMsg = response.jsonArray.optString(0, "Android Error");
			if (!response.status.equals("DB_ERROR") && !errorMsg.startsWith("Server Error : ") && !errorMsg.startsWith("Android Error : "))
			{
				AppState.apiClient.setSubGroups(response.jsonArray.optJSONArray(0));
				
				// With sub-groups on, the pie is swapped for a bulleted text listing each
				// sub-group's member count and name under the total from statsJson.
				if (AppState.apiClient.isMessagesSubGroups() == true) {
					findViewById(R.id.main_ll_PieData).setVisibility(View.GONE);
					findViewById(R.id.main_sv_TextData).setVisibility(View.VISIBLE);
					
					String textContent = "\n\n";
					for (int i = 0; i < AppState.apiClient.getSubGroups().length(); i++) {
						textContent +=
								"\u2022 " + AppState.apiClient.getSubGroups().optJSONObject(i).optString("NumOfUsers") + " \u05d7\u05d1\u05e8\u05d9\u05dd \u05d1\u05e7\u05d1\u05d5\u05e6\u05ea \u05f3" + AppState.apiClient.getSubGroups().optJSONObject(i).optString("SubGroupName")
								+ "\u05f3\n\n";
					}
					((TextView)findViewById(R.id.main_tv_TextData)).setText(
							getResources().getString(R.string.mainmsg_text_1) + " " +
									statsJson.getInt("TotalMembers") + " " + getResources().getString(R.string.mainmsg_text_2) + textContent);
				}
			} else Toast.makeText(MainActivity.this, errorMsg, Toast.LENGTH_LONG).show();
		} catch (Exception ex) { ex.printStackTrace(); Toast.makeText(MainActivity.this, R.string.error, Toast.LENGTH_LONG).show(); }
		
		// Runs on success and on failure alike, so the buttons and the menu flag are always set
		// once a response arrives.
		setupMainButtons();
	}
	
	/**
	 * Compares two dotted versions part by part, as numbers, a missing part counting as 0.
	 * 
	 * @return Below 0, 0 or above 0 as the first version is older than, the same as or newer than the second.
	 */
	private static int compareVersions(String first, String second) {
		// Both strings are trimmed and split on dots; a part that is not a number makes
		// Integer.parseInt throw.
		String[] a = first.trim().split("\\."), b = second.trim().split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			// A missing part counts as 0, so "1.2" equals "1.2.0"; "2.10" against "2.9" gives 10 -
			// 9 = 1, so the first is newer.
			int difference = (i < a.length ? Integer.parseInt(a[i]) : 0) - (i < b.length ? Integer.parseInt(b[i]) : 0);
			if (difference != 0)
				return difference;
		}
		return 0;
	}
	
	/**
	 * Check the application's version.
	 * 
	 * @param result The version of the application on the server.
	 * @return True if we're running the latest version.
	 */
	public boolean checkVersion(String result) {
		// Returns false and finishes the screen when the server version is unknown or newer. The
		// parse and package lookups can throw, and that path also returns false.
		boolean isLatest;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pInfo.versionName;
			
			// check if the app is on the latest (require to update) version or not
			if (result == null) {
				// A null server version, which the loader produces for any error response, closes
				// the screen outright.
				this.finish();
				isLatest = false;
			} else if (compareVersions(result, version) > 0) {
				// A newer server version shows a blocking dialog; both OK and cancel finish the
				// activity.
				new AlertDialog.Builder(MainActivity.this).setTitle(R.string.update_title)
					.setMessage(R.string.update)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setIcon(android.R.drawable.ic_dialog_alert).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					}).show();
				
				isLatest = false;
			} else
				isLatest = true;
			
			// Set on every path, including the exception branch below.
			AppState.hasSettings = true;
		} catch (Exception ex) {
			ex.printStackTrace();
			AppState.hasSettings = true;
			isLatest = false;
		}
		
		return isLatest;
	}
	
	/**
	 * The second parameter carries the child's result code, and any RESULT_OK reply reloads the
	 * whole dashboard whichever request code was used.
	 */
	@Override
	protected void onActivityResult(int resultCode, int resultType, Intent resultItem) {
		if (resultType == RESULT_OK)
			loadDashboard();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// A client kept in AppState from an earlier instance lets the title show the group name
		// before anything loads.
		if (AppState.apiClient != null)
			setTitle(getResources().getString(R.string.app_name) + " - " + AppState.apiClient.getGroupName());
		setupMenuButton();
		
		// retrieve user credentials
		AppState.profile = new UserDbHelper(getApplicationContext());
		// Throwing is used to jump to the catch below, which marks the version as failed and
		// finishes this screen behind the login screen.
		try {
			String savedUsername = AppState.profile.getValue("hog_user");
			
			// if there is no logged in profile and no saved credentials
			if (AppState.session == null && (savedUsername == null || savedUsername.equals(""))) {
				// go to the login screen
				Intent i = new Intent(this, LoginActivity.class);
				startActivity(i);
				
				throw new Exception("Not remembered");
			}
			
			// show the splash screen only once
			if (AppState.isRefreshing == false) {
				Dialog splashScreen = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
				splashScreen.requestWindowFeature(Window.FEATURE_NO_TITLE);
				splashScreen.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.TRANSPARENT));
				splashScreen.setCancelable(false);
				splashScreen.setContentView(R.layout.splash_screen);
				splashScreen.show();
				this.splashDialog = splashScreen;
			}
	
			new BackgroundLoader(this, new ResultCallable() {
				@Override
				public Void compute() throws PackageManager.NameNotFoundException {
					// A null result goes to checkVersion as null, which finishes the activity.
					versionOk = checkVersion(result == null ? null : result.toString());
					
					// Read after the Callable ran, so it includes a session rebuilt from saved
					// credentials there.
					boolean remembered = (AppState.session != null);
					
					if (versionOk) {
						// if not remembered
						if (!remembered) {
							// go to the login screen
							Intent i = new Intent(MainActivity.this, LoginActivity.class);
							startActivity(i);
							MainActivity.this.finish();
						} else {
							// otherwise - refresh the data
							loadDashboard();
							
							// and setup the left menu
							// optimize left menu size
							Dialog dialog = new Dialog(MainActivity.this);
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dialog.getWindow().setBackgroundDrawable(
								    new ColorDrawable(Color.TRANSPARENT));
							
							// The window's attributes are copied, then set to fill the screen from
							// the top-left corner, so the panel inside can slide in from the left
							// edge.
							WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
							wmlp.copyFrom(dialog.getWindow().getAttributes());
							wmlp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
							wmlp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
							wmlp.gravity = Gravity.TOP|Gravity.LEFT;
							wmlp.x = 0;
							wmlp.y = 0;
							dialog.getWindow().setAttributes(wmlp);
							dialog.setCancelable(true);
							dialog.setContentView(R.layout.left_menu);
							leftMenuDialog = dialog;
							
							Display display = getWindowManager().getDefaultDisplay();
							Point size = new Point();
							display.getSize(size);
							
							leftMenuDialog.findViewById(R.id.left_menu).bringToFront();
							leftMenuDialog.findViewById(R.id.left_menu).getLayoutParams().width =
									Double.valueOf(Math.floor(size.x * 0.7)).intValue();
							leftMenuDialog.findViewById(R.id.left_menu).getLayoutParams().height = size.y;
							leftMenuDialog.findViewById(R.id.versionNumber).getLayoutParams().width =
									Double.valueOf(Math.floor(size.x * 0.7)).intValue();
								
							leftMenuDialog.findViewById(R.id.versionNumber).bringToFront();
							
							// The slide-back animation runs first; only when it ends are the panel
							// hidden and the dialog hidden rather than dismissed, so the menu
							// button can show it again.
							View.OnClickListener closeMenuEvent = new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Animation animSlide = AnimationUtils.loadAnimation(MainActivity.this,
											R.anim.slide_back);
									animSlide.setAnimationListener(new Animation.AnimationListener() {
										@Override
										public void onAnimationEnd(Animation animation) {
											leftMenuDialog.findViewById(R.id.left_menu).setVisibility(View.GONE);
											leftMenuDialog.hide();
										}
										@Override
										public void onAnimationRepeat(Animation animation) {
										}
										@Override
										public void onAnimationStart(Animation animation) {
										}
									});
									leftMenuDialog.findViewById(R.id.left_menu).startAnimation(animSlide);
								}
							};
							
							leftMenuDialog.findViewById(R.id.menu_back).setOnClickListener(closeMenuEvent);
							
							leftMenuDialog.findViewById(R.id.settings_item).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent i = new Intent(MainActivity.this, SettingsActivity.class);
									startActivityForResult(i, resultSettings);
								}
							});
							leftMenuDialog.findViewById(R.id.qrcode_item).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent i = new Intent(MainActivity.this, QRCodeActivity.class);
									startActivityForResult(i, resultQRCode);
								}
							});
							leftMenuDialog.findViewById(R.id.log_item).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent i = new Intent(MainActivity.this, LogActivity.class);
									startActivity(i);
								}
							});
							leftMenuDialog.findViewById(R.id.licenses_item).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent i = new Intent(MainActivity.this, LicensesActivity.class);
									startActivity(i);
								}
							});
							leftMenuDialog.findViewById(R.id.logout_item).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Logout clears the session, client, chart, banner and
									// selected message held in AppState.
									AppState.session = null;
									AppState.apiClient = null;
									AppState.chartValues = null;
									AppState.bannerBitmap = null;
									AppState.selectedMessage = null;
									// Saved credentials are blanked rather than removed, which
									// onCreate treats the same as having none.
									if (AppState.profile.getValue("hog_user") != null) {
										AppState.profile.updateValue("hog_user", "");
										AppState.profile.updateValue("hog_pass", "");
									}
									
									// go to the login page
									Intent i = new Intent(MainActivity.this, LoginActivity.class);
									startActivity(i);
									leftMenuDialog.dismiss();
									
									// Resetting the flag keeps the menu button inert until
									// setupMainButtons runs again.
									AppState.isOffline = false;
									
									finish();
								}
							});
							// The add item is shown and wired only for admins; for others it is
							// hidden.
							if (AppState.session.isAdmin()) {
								leftMenuDialog.findViewById(R.id.addhog_item).setVisibility(View.VISIBLE);
								leftMenuDialog.findViewById(R.id.addhog_item).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent i = new Intent(MainActivity.this, AddHOGActivity.class);
										startActivity(i);
									}
								});
							} else leftMenuDialog.findViewById(R.id.addhog_item).setVisibility(View.GONE);
							
							// The version label in the menu uses the same package version name
							// that checkVersion compared.
							PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
							String version = pInfo.versionName;
							((TextView)leftMenuDialog.findViewById(R.id.versionNumber)).setText(version);
						}
					}
					
					return null;
				}
				
				@Override
				public Object call() throws PackageManager.NameNotFoundException {
					return compute();
				}
			}).execute(new Callable[] { new Callable() {
				public String compute() throws Exception {
					// check application's version
					Object httpResult = null;
					try {
						httpResult = ServerClient.parseServerResponse(ServerClient.postWithGuid(
								"https://api.example/Server/index.php/ping/getAndroidHOGVersion",
								new String[] {  },
								new String[] {  } ));
					} catch (Exception e) { httpResult = "Android Error : " + e.getMessage(); }
					// Any error-prefixed reply, including one built from a caught exception,
					// becomes null so checkVersion closes the screen.
					String result = httpResult.toString().startsWith("Server Error : ") || httpResult.toString().startsWith("Android Error : ") ? null : httpResult.toString();
					
					// retrieve user credentials
					// load the user's profile from the last saved user credentials
					String username = AppState.profile.getValue("hog_user");
					// A non-empty saved username rebuilds the session with the saved password
					// before the result is returned.
					if (username != null && !username.equals(""))
						AppState.session = new Hog(username, AppState.profile.getValue("hog_pass"));
					
					return result;
				}
				
				@Override
				public Object call() throws Exception {
					return compute();
				}
			} });
		} catch (Exception e) {
			// Reached by the deliberate "Not remembered" throw and by any setup failure; the
			// screen closes either way.
			versionOk = false;
			this.finish();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			Intent i = new Intent(this, SettingsActivity.class);
			startActivity(i);
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume() {
		// The splash is dismissed 3 seconds after resume, and only if it is still showing;
		// dismissal also marks it as seen in AppState.
		super.onResume();
		// dismiss the splash screen after 3 seconds
		if (splashDialog != null && splashDialog.isShowing()) {
			(new Handler()).postDelayed(new Runnable() {
				@Override
				public void run() {
					splashDialog.dismiss();
					AppState.isRefreshing = true;
				}
			}, 3000L); // 3000 L = 3 sec
		}
	}
}
