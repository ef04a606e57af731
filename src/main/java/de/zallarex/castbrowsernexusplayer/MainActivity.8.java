package de.zallarex.castbrowsernexusplayer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;
import billing.PurchaseUpdateListener;
import app.license.LicenseCheck;
import app.license.NetworkStatus;
import com.android.vending.billing.IInAppBillingService;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("JavascriptInterface")
public class MainActivity extends AppCompatActivity implements PurchaseUpdateListener {

	public static MainActivity instance;
	public static Context appContext = null;

	public static EditText urlField;
	private static String cloudflareUserAgent = null;

	private Menu optionsMenu;
	MediaRouteActionProvider mediaRouteProvider;
	private k0.m_2 castCallbackHandler;
	private boolean ratingRemindLater;
	private SharedPreferences.Editor prefsEditor;
	private Long lastPauseTime;
	private FirebaseCrashlytics crashlytics;

	String pageTitle;
	String currentUrl2;

	public boolean seekbarTracking;	
	private VideoChromeClient chromeClient;
	private TextView durationText;
	private FrameLayout fullscreenContainer;
	boolean reloadNeeded;
	boolean pageLoading;
	private boolean loading;
	private MenuItem castMenuItem;
	private RelativeLayout addressLayout;
	public static boolean castConnected;
	private boolean castPending;
	static String userAgent;
	public boolean backEnabled;
	private boolean autoCastEnabled;
	private boolean cloudFlarePage;
	private boolean customViewShowing;
	private ProgressDialog loadingDialog2;
	private boolean showExitDialog;

	private boolean destroyed = false;
	private boolean firstLoad = true;
	public boolean settingsRequested;
	public boolean adSkipPremium;
	ServiceConnection billingConnection;
	private IInAppBillingService billingService;
	boolean hasPendingIntent;
	private int retryCount = 0;

	Button notificationPermissionButton;
	Uri homeUri;

	public WebView webView;

	@Override
	protected void onNewIntent(Intent intent) {
		// Stores the new intent so later getIntent calls return it rather than the launch intent.
		setIntent(intent);
		handleIncomingIntent(intent);
		super.onNewIntent(intent);
	}

	@Override
	public void onDestroy() {
		Log.d("MainActivity", "onDestroy()");
		// Counts as a TV when the UI mode is television or the TV system feature is present. The
		// same check appears in onPause.
		boolean onTV = false;
		UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
		if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
			onTV = true;
		}
		PackageManager packageManager = appContext.getPackageManager();
		if (packageManager.hasSystemFeature("com.google.android.tv") || onTV) {
			onTV = true;
		}
		// On a TV, teardown is skipped entirely: billing stays bound and the WebView is neither
		// stopped nor destroyed.
		if (!onTV) {
			if (billingService != null) {
				unbindService(billingConnection);
			}
			if (loadingDialog2 != null) {
				if (loadingDialog2.isShowing()) {
					loadingDialog2.dismiss();
				}
			}
			// Loads a blank page and stops loading before the clients are detached and the view
			// destroyed. After this webView is null, so later code must check it.
			webView.loadUrl("about:blank");
			webView.stopLoading();
			webView.destroyDrawingCache();
			webView.freeMemory();
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.about_menu_item:
			// These flags are set before every launch of the about, bookmarks and settings
			// screens.
			adSkipPremium = true;
			settingsRequested = true;
			Intent intent = new Intent(MainActivity.this, AboutActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			return true;
		// Go back one page in the WebView if possible
		case R.id.back_menu_item:
			goBackInWebView();
			return true;
		case R.id.cast_off_menu_item:
			showNoChromecastDialog();
			return true;
		case R.id.browser_open_bookmarks:
			adSkipPremium = true;
			settingsRequested = true;
			Intent intent3 = new Intent(appContext, BookmarksActivity.class);
			intent3.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// Passes the current page URL and title so the bookmarks screen can offer to save
			// them.
			intent3.putExtra("currentWebpageUrl", currentUrl2);
			intent3.putExtra("currentWebpageTitle", pageTitle);
			startActivity(intent3);
			return true;
		// Stops current page loading
		case R.id.cancel_loading_menu_item:
			if (webView != null) {
				webView.stopLoading();
				optionsMenu.findItem(R.id.refresh_menu_item).setVisible(true);
				optionsMenu.findItem(R.id.cancel_loading_menu_item).setVisible(false);
			}
			return true;
		// Opens local videos
		case R.id.browser_open_videos:
			// The file picker only opens while castPending is set. Otherwise the user gets the
			// local-videos setup error.
			if (castPending) {
				openFilePicker();
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// The dialog uses the activity instance as its context. A
							// BadTokenException when showing it is logged and ignored.
							AlertDialog.Builder alertDialog = new AlertDialog.Builder(instance);
							alertDialog.setTitle(appContext.getResources().getString(R.string.cast_local_videos_server_setup_error_title))
							.setMessage(appContext.getResources().getString(R.string.cast_local_videos_server_setup_error_msg))
							.setCancelable(false)
							.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
								}
							});
							AlertDialog alert = alertDialog.create();
							alert.show();
						} catch(WindowManager.BadTokenException e) {
							// Error displaying dialog
							Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
						}
					}
				});
			}
			return true;
		case R.id.edit_menu_item:
			// Toggles the address bar and the soft keyboard together. Focus is requested before
			// showing the keyboard so it attaches to the URL field.
			if (addressLayout.getVisibility() == View.VISIBLE) {
				addressLayout.setVisibility(View.GONE);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(urlField.getWindowToken(), 0);
			} else {
				addressLayout.setVisibility(View.VISIBLE);
				urlField.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(urlField, InputMethodManager.SHOW_IMPLICIT);
			}
			return true;
		// Goes forward one page in the WebView if possible
		case R.id.forward_menu_item:
			goForwardInWebView();
			return true;
		// Loads homepage
		case R.id.home_menu_item:
			updateUrlField();
			loadUrlFromInput(false, false, false);
			return true;
		// Asks for a rating
		case R.id.rate_menu_item:
			try {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(appContext);
				alertDialog.setTitle(getResources().getString(R.string.rating_from_menu_popup_title))
				.setMessage(getResources().getString(R.string.rating_from_menu_popup_msg))
				.setCancelable(true)
				.setPositiveButton(getResources().getString(R.string.rating_from_menu_popup_yes_button),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						ratingRemindLater = false;
						prefsEditor.putBoolean("ratingRemindLater", ratingRemindLater);
						prefsEditor.commit();
						// The store page opened depends on purchase status. The fallback below
						// makes the same choice.
						final String packageName;
						boolean hasDonateKey = LicenseCheck.checkPurchaseStatus(appContext.getApplicationContext());
						if (hasDonateKey) {
							packageName = "de.zallarex.video.tv.cast.browser.ultimate";
						} else {
							packageName = appContext.getPackageName();
						}
						Uri uri = Uri.parse("market://details?id=" + packageName);
						Intent market = new Intent(Intent.ACTION_VIEW, uri);
						// Opens the store as a separate document that is kept out of history, so
						// going back returns here.
						market.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
								Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
								Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
						try {
							startActivity(market);
						} catch (ActivityNotFoundException e) {
							Uri marketWebUrl = Uri.parse("http://play.google.com/store/apps/details?id="
									+ (LicenseCheck.checkPurchaseStatus(appContext.getApplicationContext())
									? "de.zallarex.video.tv.cast.browser.ultimate" : appContext.getPackageName()));
							startActivity(new Intent(Intent.ACTION_VIEW, marketWebUrl));
						}
					}
				}
						).setNegativeButton(getResources().getString(R.string.rating_from_menu_popup_no_button),new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								// Declining to rate opens the problem-report email instead.
								sendFeedbackEmail("Report Problem");
							}
						});
				AlertDialog alert = alertDialog.create();
				alert.show();
			} catch (WindowManager.BadTokenException e) {
				// Error displaying dialog
			}
			return true;
		case R.id.remote_menu_item:
			openBrowserStore();
			return true;
			
		case R.id.refresh_menu_item:
			// If page is in the process of loading, stop the page load
			if ((webView != null) && (webView.getProgress() != 100)) {
				webView.stopLoading();
			}
			optionsMenu.findItem(R.id.refresh_menu_item).setVisible(false);
			optionsMenu.findItem(R.id.cancel_loading_menu_item).setVisible(true);
			// Load current url
			loadUrlFromInput(false, false, false);
			return true;
		case R.id.settings_menu_item:
			adSkipPremium = true;
			settingsRequested = true;
			Intent intent2 = new Intent(MainActivity.this, SettingsActivity.class);
			intent2.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent2.putExtra("currentWebpageUrl", currentUrl2);
			// Passes both the current page URL and the default homepage URL to the settings
			// screen.
			intent2.putExtra("defaultHomepageUrl", buildHomepageUrl());
			startActivity(intent2);
			return true;

		case R.id.shop_menu_item:
			showUpgradeDialog();
			return true;

		case R.id.support_menu_item:
			String supportUrl = getResources().getString(R.string.browser_cast_support);
			String versionName = NetworkStatus.getInstance(this).getAppVersion();
			String lang = NetworkStatus.getInstance(this).getCountryCode();
			// Appends the version and country code with "&", so the support resource must already
			// contain a query string. For example, version 1.2 and country DE add "&v=1.2&r=DE".
			// The field is set first and then loaded from input.
			urlField.setText(supportUrl + "&v=" + versionName + "&r=" + lang);
			loadUrlFromInput(false, false, false);
			return true;
			
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		Log.d("MainActivity", "onPause()");
		boolean onTV = false;
		UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
		if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
			onTV = true;
		}
		PackageManager packageManager = appContext.getPackageManager();
		if (packageManager.hasSystemFeature("com.google.android.tv") || onTV) {
			onTV = true;
		}
		if (!onTV) {
			if (webView != null) {
				// Leave fullscreen video before pausing
				if (customViewShowing) {
					if (chromeClient != null) {
						chromeClient.onHideCustomView();
					}
				}
				// Stop video
				try {
					// Calls onPause through reflection. If that fails, the page is replaced with
					// empty content so playback still stops.
					WebView.class.getMethod("onPause").invoke(webView);
				} catch (Exception e) {
					Log.e("MainActivity", "Webview onPause() not found");
					webView.loadData("", "text/html", "utf-8");
				}
			}
		}
		// Recorded on every pause, TV or not, as milliseconds since the epoch.
		Long currentTime = new Date().getTime();
		lastPauseTime = currentTime;
		super.onPause();
	}
	  
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and reinflated on every prepare, so optionsMenu always points at the
		// current items. Anything set on the old items is lost.
		menu.clear();
		getMenuInflater().inflate(R.menu.main, menu);
		optionsMenu = menu;
		
		// Uses reflection on the framework menu class to show icons in the overflow menu. If that
		// fails, it is only logged and the menu still works.
		if(menu.getClass().getSimpleName().equals("MenuBuilder")){
	        try{
	            Method m = menu.getClass().getDeclaredMethod(
	                    "setOptionalIconsVisible", Boolean.TYPE);
	            m.setAccessible(true);
	            m.invoke(menu, true);
	        }
	        catch(Exception e){
	            Log.e(getClass().getSimpleName(), "onMenuOpened...unable to set icons for overflow menu", e);
	        }
	    }
		
		// The route provider comes from the freshly inflated item, so the cast callback handler
		// must be attached again on every prepare.
		castMenuItem = menu.findItem(R.id.media_route_menu_item);
		mediaRouteProvider = (MediaRouteActionProvider)MenuItemCompat.getActionProvider(castMenuItem);
		mediaRouteProvider.d(castCallbackHandler);

		menu.findItem(R.id.back_menu_item).getIcon().setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);
		menu.findItem(R.id.forward_menu_item).getIcon().setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);
		menu.findItem(R.id.home_menu_item).getIcon().setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);
		menu.findItem(R.id.edit_menu_item).getIcon().setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);
		menu.findItem(R.id.refresh_menu_item).getIcon().setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);
		menu.findItem(R.id.cancel_loading_menu_item).getIcon().setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);

		menu.findItem(R.id.browser_open_bookmarks).getIcon().setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);
		menu.findItem(R.id.browser_open_videos).getIcon().setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);
		// The local-videos title depends on whether a cast session is connected.
		if (castConnected) {
			menu.findItem(R.id.browser_open_videos).setTitle(getResources().getString(R.string.cast_local_videos_menu_tablet_title));
		} else {
			menu.findItem(R.id.browser_open_videos).setTitle(getResources().getString(R.string.cast_local_videos_menu_phone_title));
		}
		menu.findItem(R.id.settings_menu_item).getIcon().setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);
		menu.findItem(R.id.remote_menu_item).getIcon().setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);
		menu.findItem(R.id.shop_menu_item).getIcon().setColorFilter(Color.parseColor("#ff0000"), PorterDuff.Mode.SRC_ATOP);
		menu.findItem(R.id.support_menu_item).getIcon().setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);
		menu.findItem(R.id.rate_menu_item).getIcon().setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);
		menu.findItem(R.id.about_menu_item).getIcon().setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);

		// ratingRemindLater is set to false once the user chooses to rate, which keeps this item
		// hidden from then on.
		if (ratingRemindLater == false) {
			// Hide this menu item if user has rated the app
			optionsMenu.findItem(R.id.rate_menu_item).setVisible(false);
		}

		updateCastOffMenuItem();

		// Refresh and cancel are mutually exclusive and follow pageLoading. The refresh and cancel
		// handlers flip them the same way.
		if (pageLoading == true) {
			optionsMenu.findItem(R.id.refresh_menu_item).setVisible(false);
			optionsMenu.findItem(R.id.cancel_loading_menu_item).setVisible(true);
		} else {
			optionsMenu.findItem(R.id.refresh_menu_item).setVisible(true);
			optionsMenu.findItem(R.id.cancel_loading_menu_item).setVisible(false);
		}

		updateMenuState(pageLoading);
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 29 is the storage-read request. The map is seeded as granted, so when the
		// result arrays are empty or leave out READ_EXTERNAL_STORAGE, the granted path runs. The
		// seed also keeps perms.get from returning null, which would throw when unboxed for the
		// comparison.
		if (requestCode == 29) {
			Map<String, Integer> perms = new HashMap<String, Integer>();
			// Initial
			perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
			// Assumes grantResults is at least as long as permissions, matching index for index.
			for (int i = 0; i < permissions.length; i++) {
				perms.put(permissions[i], grantResults[i]);
			}
			if (perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				// Waits 1000 ms before acting. With a pending intent this adds a further 2000 ms,
				// so playback starts about 3 s after the grant. If hasPendingIntent is set but
				// homeUri is null, nothing happens.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						runOnUiThread(new Runnable() {
							public void run() {
								if (hasPendingIntent) {
									if (homeUri != null) {
										// Play pending intent after 2 seconds
										new Handler().postDelayed(new Runnable() {
											public void run() {
												runOnUiThread(new Runnable() {
													public void run() {
														// Play pending intent
														Intent intent = new Intent();
														Uri uri = homeUri;
														intent.setData(uri);
														handleSelectedFile(intent);
													}
												});
											}
										}, 2000);
									}
								} else {
									openFilePicker();
								}
							}
						});
					}
				}, 1000);
			} else {
				// Permission denied
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							AlertDialog.Builder alertDialog = new AlertDialog.Builder(appContext);
							alertDialog.setTitle(getResources().getString(R.string.permission_denied_title));
							alertDialog.setMessage(getResources().getString(R.string.permission_denied_msg));
							alertDialog.setCancelable(true);
							alertDialog.setNegativeButton(getResources().getString(R.string.cancel), null);
							alertDialog.setPositiveButton(getResources().getString(R.string.permission_denied_open_settings_btn), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									Intent intent = new Intent();
									intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									Uri uri = Uri.fromParts("package", getPackageName(), null);
									intent.setData(uri);
									startActivity(intent);
								}
							});
							AlertDialog alert = alertDialog.create();
							alert.show();
						} catch(WindowManager.BadTokenException e) {
							// Error displaying dialog
							Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
						}
					}
				});
			}
		}  else if (requestCode == 31) {
			// Request code 31 is the notification request. Empty grantResults counts as a denial.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				notificationPermissionButton.setText("Permission Granted");
				notificationPermissionButton.setOnClickListener(null);
			} else {
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
					// A rationale after a denial means the user can still be asked again. No
					// rationale means the permission is denied permanently, so only the app
					// settings screen can change it.
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
						AlertDialog dialog = new AlertDialog.Builder(this)
								.setMessage(getResources().getString(R.string.permission_post_notification_denied_msg))
								.setPositiveButton(getResources().getString(R.string.ok), null)
								.create();
						dialog.show();
					} else {
						// Permission denied permanently
						AlertDialog dialog = new AlertDialog.Builder(this)
							.setMessage(getResources().getString(R.string.permission_post_notification_denied_permanently_msg))
							.setPositiveButton(getResources().getString(R.string.permission_post_notification_denied_permanently_settings_btn), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent();
								intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								Uri uri = Uri.fromParts("package", getPackageName(), null);
								intent.setData(uri);
								startActivity(intent);
							}
						})
						.setNegativeButton("Cancel", null)
						.create();
						dialog.show();
					}
				}
			}
		} else {
			// Any other request code goes to the default handling.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d("MainActivity", "onRestart()");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
}
