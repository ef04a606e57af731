package de.zallarex.castbrowsernexusplayer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.mediarouter.media.MediaRouter;
import billing.PurchaseUpdateListener;
import app.license.LicenseCheck;
import app.license.NetworkStatus;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.koushikdutta.async2.AsyncServer;
import de.zallarex.castbrowsernexusplayer.util.KeepAwakeService;
import java.io.File;
import java.util.Calendar;

/**
 * The main browser and cast screen. Static fields expose the running instance, its context and the
 * cast state to other classes.
 */
@SuppressLint("JavascriptInterface") public class MainActivity extends AppCompatActivity implements PurchaseUpdateListener {
    
	public static Context appContext;
	public static MainActivity instance;
	public static boolean castPlaybackActive;
	public static boolean castSessionActive;
	public static boolean pendingBackgroundStart;
	public static EditText urlField;
	private String homeUrl;
	private String lastErrorMessage;
	private boolean adBlockEnabled;
	public int sdkVersion;
	private Menu optionsMenu;
	private boolean autoCastEnabled;
	private SharedPreferences.Editor prefsEditor;
	String currentUrl2;
	private int launchCount;
	private FirebaseCrashlytics crashlytics;
	private boolean ratingRemindLater;
	boolean premiumPurchased;
	public boolean settingsRequested;
	private FrameLayout fullscreenContainer;
	private MediaRouter castContext;
	private GoogleApiClient apiClient;
	private AsyncServer asyncServer;
	public boolean adSkipPremium;
	private MenuItem castMenuItem;
	private TextView currentTimeText;
	/**
	 * True from scheduling a cast menu check until the polling finishes.
	 */
	private boolean castMenuUpdatePending;
	private TextView durationText;
	private View.OnClickListener playClickListener;
	private View.OnClickListener pauseClickListener;
	private View.OnClickListener rewindClickListener;
	private int retryCount = 0;
	private boolean adRequested = false;
	boolean adBlockChecked;
	public String adSource;
	final Handler uiHandler;
	private boolean fullscreenRequested;
	private String currentUrl;
	/**
	 * Set while a redirect dialog is open, so that only one is shown at a time.
	 */
	private boolean isErrorShown;
	ServiceConnection serviceConnection;

	public void showStartupDialog() {
		// The rating prompt only appears on launches 9, 18, 27 and so on, and only while the user
		// has not opted out. Any other launch from 1 up may get the upgrade popup instead, but
		// only when no playback flag is set.
		if (launchCount >= 5 && (launchCount % 9 == 0) && ratingRemindLater) {
			// Get the current time
			Calendar now = Calendar.getInstance();
			int hour = now.get(Calendar.HOUR_OF_DAY);
			String languageToLoad  = getResources().getString(R.string.rating_intro_default_title);


			// Check if the time is 06-12 AM
			if (hour >= 6 && hour < 12)
				languageToLoad = getResources().getString(R.string.rating_intro_morning_title);
			// Check if the time is 12-18 PM
			else if (hour >= 12 && hour < 18)
				languageToLoad  = getResources().getString(R.string.rating_intro_afternoon_title);
			// Check if the time is 18-24 PM
			else if (hour >= 18 && hour < 24)
				languageToLoad  = getResources().getString(R.string.rating_intro_evening_title);
			// Check if the time is 00-06 AM
			else if (hour >= 0 && hour < 6)
				languageToLoad  = getResources().getString(R.string.rating_intro_night_title);
			else {
				languageToLoad  = getResources().getString(R.string.rating_intro_default_title);
			}

			try {
				// All dialogs are built on appContext. If its window is gone, show() throws
				// BadTokenException, which is only logged.
				AlertDialog.Builder alert = new AlertDialog.Builder(appContext);
				alert.setTitle(languageToLoad)
					.setMessage(getResources().getString(R.string.rating_intro_msg))
					.setCancelable(true)
					.setPositiveButton(getResources().getString(R.string.rating_intro_yes_button), new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int id) {
							// Show rating dialog
							showRatingDialog2();
						}
					})
					.setNegativeButton(getResources().getString(R.string.rating_intro_no_button), new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int id) {
							// Not enjoying
							showRatingDialog();
						}
					});
				AlertDialog alertDialog = alert.create();
				alertDialog.show();
			}
			catch (WindowManager.BadTokenException ex) {
				Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
			}
		}
		else if (!hasAnyPlaybackFlag() && (launchCount >= 1 && launchCount % 1 == 0)) {
			try {
				AlertDialog.Builder alert = new AlertDialog.Builder(appContext);
				alert.setTitle(getResources().getString(R.string.cast_upgrade_popup_title))
						.setMessage(getResources().getString(R.string.cast_upgrade_popup_msg))
						.setCancelable(true)
						.setPositiveButton(getResources().getString(R.string.cast_upgrade_popup_upgrade_button), new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int id) {
								// adSource is set before resetIapState(), so it names this popup
								// as the source.
								adSource = "popup_sponsor_after_cast";
								resetIapState();
							}
						})
						.setNegativeButton(getResources().getString(R.string.cast_upgrade_popup_shop_button), new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int id) {
								showUpgradeDialog();
							}
						})
						.setNeutralButton(getResources().getString(R.string.cast_upgrade_popup_later_button), new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int id) {
								// Do nothing
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override public void onCancel(DialogInterface dialog) {
								// Do nothing
							}
						});
				AlertDialog alertDialog = alert.create();
				alertDialog.show();
			}
			catch (WindowManager.BadTokenException ex) {
				Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
			}
		}
	}

	public void showRatingDialog2() {
		try {
			AlertDialog.Builder alert = new AlertDialog.Builder(appContext);
			alert.setTitle(getResources().getString(R.string.rating_main_title))
				.setMessage(getResources().getString(R.string.rating_main_msg))
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.rating_main_ok_button), new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int id) {
						// Show Google Play store page
						ratingRemindLater = false;
						prefsEditor.putBoolean("ratingRemindLater", ratingRemindLater);
						// commit() writes synchronously, so the opt-out is stored before the store
						// page opens.
						prefsEditor.commit();
						// Users with the purchase status are sent to the ultimate package's page,
						// and everyone else to this app's own page. The web fallback below makes
						// the same choice.
						Uri uri = Uri.parse("market://details?id=" + ((LicenseCheck.checkPurchaseStatus(appContext.getApplicationContext())) ? "de.zallarex.video.tv.cast.browser.ultimate" : appContext.getPackageName()));
						Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
						// The store opens as its own document task and is left out of this
						// activity's back stack.
						myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						try {
							startActivity(myAppLinkToMarket);
						}
						catch (ActivityNotFoundException e) {
							// Google Play is not installed; open the Play page URL
							final String googlePlayStoreAppPageURL = "http://play.google.com/store/apps/details?id=";
							Uri uri2 = Uri.parse(googlePlayStoreAppPageURL + (((!LicenseCheck.checkPurchaseStatus(appContext.getApplicationContext())) ? appContext.getPackageName() : "de.zallarex.video.tv.cast.browser.ultimate")));
							Intent myAppLinkToMarket2 = new Intent(Intent.ACTION_VIEW, uri2);
							startActivity(myAppLinkToMarket2);
						}
					}
				})
				.setNeutralButton(getResources().getString(R.string.rating_main_no_button), new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int id) {
						// Do not rate
						ratingRemindLater = false;
						prefsEditor.putBoolean("ratingRemindLater", ratingRemindLater);
						prefsEditor.commit();
					}
				})
				.setNegativeButton(getResources().getString(R.string.rating_main_later_button), new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int id) {
						// Do nothing
					}
				});
			AlertDialog alertDialog = alert.create();
			alertDialog.show();
		}
		catch (WindowManager.BadTokenException ex) {
			Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
		}
	}

	public boolean checkUrlEmpty(String s) {
		TextUtils.isEmpty(s);
		return false;
	}

    public void showPopupRedirectDialog(final String currentUrl3, final String redirectUrl) {
        // isErrorShown keeps a second redirect dialog from stacking on the first. Every button,
        // the cancel listener and the show failure reset it, so a path that exits without
        // resetting it blocks all later redirect dialogs.
        if (!isErrorShown) {
            isErrorShown = true;

            try {
                AlertDialog.Builder alert = new AlertDialog.Builder(appContext);

                alert.setTitle(getResources().getString(R.string.browser_adblocker_popupblocker_redirect_title))
                        .setCancelable(false);

                alert.setPositiveButton(
                        getResources().getString(R.string.browser_adblocker_popupblocker_btn_allow),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int id) {
                                // Load the redirect target
                                urlField.setText(redirectUrl);
                                loadUrlFromInput(false, false, false);
                                isErrorShown = false;
                            }
                        }
                );
                alert.setNegativeButton(
                        getResources().getString(R.string.browser_adblocker_popupblocker_btn_deny),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int id) {
                                // Stay on the current page
                                urlField.setText(currentUrl3);
                                // The URL field and currentUrl2 are set back to the page the
                                // redirect came from.
                                currentUrl2 = currentUrl3;
                                isErrorShown = false;
                            }
                        }
                );

                if (!hasAnyPurchase()) {
                    // Free Version
                    alert.setMessage(String.format(
                            getResources().getString(R.string.browser_adblocker_popupblocker_redirect_msg_free_version),
                            redirectUrl)
                    );
                    alert.setNeutralButton(
                            getResources().getString(R.string.browser_adblocker_popupblocker_btn_shop),
                            new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int id) {
									adSource = "popup_redirect_intercepted";
									resetIapState();
                                    isErrorShown = false;
                                }
                            }
                    );
                } else {
                    // Pro Version
                    if (!adBlockEnabled) {
                        alert.setMessage(String.format(
                                getResources().getString(R.string.browser_adblocker_popupblocker_redirect_msg_adblock_disabled),
                                redirectUrl)
                        );
                    } else {
                        alert.setMessage(String.format(
                                getResources().getString(R.string.browser_adblocker_popupblocker_redirect_msg_adblock_enabled),
                                redirectUrl)
                        );
                    }
                    alert.setNeutralButton(
                            getResources().getString(R.string.browser_adblocker_popupblocker_btn_settings),
                            new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int id) {
									adSkipPremium = true;
									settingsRequested = true;
                                    // The settings screen gets the homepage built from the current
                                    // purchase state as its default.
                                    Intent myIntent = new Intent(appContext, SettingsActivity.class);
                                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
									myIntent.putExtra("defaultHomepageUrl", buildHomepageUrl());
									startActivity(myIntent);
                                    isErrorShown = false;
                                }
                            }
                    );

                    // Reset flag on cancel
                    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            isErrorShown = false;
                        }
                    });
                }

                AlertDialog dialog = alert.create();
                dialog.show();

            } catch (WindowManager.BadTokenException ex) {
                Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                // Reset if dialog fails to show
                isErrorShown = false;
            }
        }
    }

	public String buildHomepageUrl() {
		StringBuilder sb = new StringBuilder();
		// Each parameter is appended with "&", so both homepage string resources must already end
		// in a query part. The result has the form
		// base&v=<version>&r=<country>&m=<true|false>&re=<true|false>.
		sb.append((premiumPurchased ? getResources().getString(R.string.browser_cast_homepage_pro) : getResources().getString(R.string.browser_cast_homepage_free))).append("&v=").append(NetworkStatus.getInstance(this).getAppVersion()).append("&r=").append(NetworkStatus.getInstance(this).getCountryCode()).append("&m=").append(NetworkStatus.getInstance(this).isChromecastAppInstalled()).append("&re=").append(NetworkStatus.getInstance(this).isRokuAppInstalled());
		return sb.toString();
	}

	public String getVideoTitle(final Uri uri) {
		ContentResolver cR = appContext.getContentResolver();
		Cursor cursor = null;
		try {
			// The query runs before the null and scheme checks. Any failure is swallowed, which
			// leaves cursor null.
			cursor = cR.query(uri, null, null, null, null, null);
		}
		catch (Exception ex) {
			// Do nothing
		}
		// The default title is returned when no display name can be read, and also for schemes
		// other than content and file.
		String title = appContext.getResources().getString(R.string.cast_local_videos_title);
		String scheme; 
        if(uri != null) {
        	scheme = uri.getScheme();
            if(scheme != null) {
                if("content".equalsIgnoreCase(scheme)) {
    				try {
    					if (cursor != null && cursor.moveToFirst()) {
    						title = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
    					}
    				}
    				catch (Exception ex) {
    					// Do nothing
    				}
    				finally {
    					if (cursor != null) {
    						cursor.close();
    					}
    				}
                } else if("file".equalsIgnoreCase(scheme)) {
                	try {
	                	File file = new File(uri.getPath());
	                	// Keeps only the last path segment, e.g. "/sdcard/Movies/clip.mp4" gives
	                	// "clip.mp4".
	                	title = file.getPath().substring(file.getPath().lastIndexOf("/") + 1);
                	}
    				catch (Exception ex) {
    					// Do nothing
    				}
                }
            }
        } else {
			// The error dialog is posted to the UI thread, so this method can also be called from
			// a background thread.
			runOnUiThread(new Runnable() {
				@Override public void run() {
					try {
						AlertDialog.Builder alert = new AlertDialog.Builder(appContext);
						alert.setTitle(getResources().getString(R.string.cast_local_videos_loading_failed_title))
							.setMessage(String.format(getResources().getString(R.string.cast_local_videos_video_loading_failed_msg), "Unknown"))
							.setCancelable(true)
							.setPositiveButton(getResources().getString(R.string.cast_local_videos_video_loading_failed_btn_screen_mirroring), new DialogInterface.OnClickListener() {
								@Override public void onClick(DialogInterface dialog, int id) {
									openBrowserApp();
								}
							});
						AlertDialog alertDialog = alert.create();
						alertDialog.show();
					}
					catch (WindowManager.BadTokenException ex) {
						// Do nothing
					}
				}
			});
		}
		return title;
	}
	
	protected void scheduleCastMenuUpdate() {
		// Polls the cast menu state. While the cast item is hidden, the cast-off item is shown.
		// Once the cast item is visible, the cast-off item is hidden and, with auto-cast on, a
		// route may be picked.
		Runnable runnable = new Runnable() {
			@Override public void run() {
				MainActivity.this.runOnUiThread(new Runnable() {             
					@Override public void run() {
						// Keep polling while the cast menu item exists but is hidden
						if (MainActivity.this.castMenuItem != null && !MainActivity.this.castMenuItem.isVisible()) {
							if (MainActivity.this.optionsMenu != null) {
								MainActivity.this.optionsMenu.findItem(R.id.cast_off_menu_item).setVisible(true);
							}
							// This reposts the same runnable, so polling repeats every 2000 ms for
							// as long as the cast item exists but is hidden.
							MainActivity.this.uiHandler.postDelayed(this, 2000);
						} else {
							if (MainActivity.this.optionsMenu != null) {
								MainActivity.this.optionsMenu.findItem(R.id.cast_off_menu_item).setVisible(false);
							}
							if (MainActivity.this.autoCastEnabled) {
								if (MainActivity.this.apiClient != null) {
									// An existing client means casting is already set up, so this
									// returns early and castMenuUpdatePending stays true.
									return;
								}
								// The route at index 1 is auto-selected only when more than one
								// route is known, so the get(1) call is always in range.
								if (MainActivity.this.castContext != null && MainActivity.this.castContext.getRoutes().size() > 1) {
									MainActivity.this.castContext.selectRoute(MainActivity.this.castContext.getRoutes().get(1));
								}
							}
							MainActivity.this.castMenuUpdatePending = false;
						}
					}
				});
			}
		};
		// The first check runs 2000 ms after scheduling, and castMenuUpdatePending is set right
		// after posting. The posted code clears it on the UI thread only once the cast item is
		// visible or absent.
		uiHandler.postDelayed(runnable, 2000);
		castMenuUpdatePending = true;
	}
	
	public long getVideoFileSize(final Uri uri) {
		ContentResolver cR = appContext.getContentResolver();
		Cursor cursor = null;
		try {
			cursor = cR.query(uri, null, null, null, null, null);
		}
		catch (Exception ex) {
			// Do nothing
		}
		// -1 means the size is unknown. Callers get it for a null URI, an unknown scheme, a
		// missing SIZE value or a failed read.
		long fileSize = -1;
		String scheme;
        if (uri != null) {
            scheme = uri.getScheme();
        	if(scheme != null) {
                if("content".equalsIgnoreCase(scheme)) {
                    try {
                    	if (cursor != null && cursor.moveToFirst()) {
                    		int sizeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                    		if (!cursor.isNull(sizeIndex)) {
                    			// The size column is read with getInt, so the value is limited to
                    			// the int range.
                    			fileSize = cursor.getInt(sizeIndex);
                    		}
    					}
    				}
    				catch (Exception ex) {
    					// Do nothing
    				}
    				finally {
    					if (cursor != null) {
    						cursor.close();
    					}
    				}
                } else if("file".equalsIgnoreCase(scheme)) {
                	try {
	                	File file = new File(uri.getPath());
	                	// File.length() returns 0 for a file that does not exist, and does not
	                	// throw in that case.
	                	fileSize = file.length();
	                } catch (Exception e) {
	                	runOnUiThread(new Runnable() {
	                		@Override public void run() {
	                			try {
									AlertDialog.Builder alert = new AlertDialog.Builder(appContext);
									alert.setTitle(getResources().getString(R.string.cast_local_videos_loading_failed_title))
										.setMessage(String.format(getResources().getString(R.string.cast_local_videos_video_loading_failed_msg), (uri != null) ? uri.toString() : "Unknown"))
										.setCancelable(true)
										.setPositiveButton(getResources().getString(R.string.cast_local_videos_video_loading_failed_btn_screen_mirroring), new DialogInterface.OnClickListener() {
											@Override public void onClick(DialogInterface dialog, int id) {
												openBrowserApp();
											}
										});
									AlertDialog alertDialog = alert.create();
									alertDialog.show();
	                				}
	                			catch (WindowManager.BadTokenException ex) {
	                				// Do nothing
	                			}
	                		}
	                	});
	                }
                }
        	}
        } else {
      	  	runOnUiThread(new Runnable() {
	      	  	@Override public void run() {
					try {
						AlertDialog.Builder alert = new AlertDialog.Builder(appContext);
						alert.setTitle(getResources().getString(R.string.cast_local_videos_loading_failed_title))
							.setMessage(String.format(getResources().getString(R.string.cast_local_videos_video_loading_failed_msg), "Unknown"))
							.setCancelable(true)
							.setPositiveButton(getResources().getString(R.string.cast_local_videos_video_loading_failed_btn_screen_mirroring), new DialogInterface.OnClickListener() {
								@Override public void onClick(DialogInterface dialog, int id) {
									openBrowserApp();
								}
							});
						AlertDialog alertDialog = alert.create();
						alertDialog.show();
					}
					catch (WindowManager.BadTokenException ex) {
						// Do nothing
					}
	      	  		}
      	  		});
        }
        return fileSize;
	}

	public void startKeepAliveService() {
		// Nothing is started while cast playback is already active.
		if (!castPlaybackActive) {
			// Inform user that background service was not yet started
			if (castSessionActive && sdkVersion >= 32) {
				Toast.makeText(MainActivity.instance.getApplicationContext(), getResources().getString(R.string.cast_background_service_not_yet_started_toast), Toast.LENGTH_LONG).show();
				pendingBackgroundStart = true;
				return;
			}
			Intent intent = new Intent(appContext.getApplicationContext(), KeepAwakeService.class);
			try {
				// From Android O on, a background service must be started as a foreground service,
				// which needs ContextCompat.startForegroundService.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					startService(intent);
				} else {
					ContextCompat.startForegroundService(this, intent);
				}
			}
			catch (Exception e) {
				 // Inform user that background service was not yet started
				Toast.makeText(MainActivity.instance.getApplicationContext(), getResources().getString(R.string.cast_background_service_not_yet_started_toast), Toast.LENGTH_LONG).show();
				// On a failed start the request is marked pending again and any half-started
				// service is stopped.
				pendingBackgroundStart = true;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					stopService(intent);
				} else {
					appContext.stopService(intent);
				}
				return;
			}
		}		
	}

	public String formatDuration(long millis) {
		String formattedDateString = "";
		// Integer division drops partial seconds before rounding. For example, 3723999 ms gives
		// 3723 s, formatted as "1:02:03", while 83000 ms gives "1:23".
		long tempSeconds = Math.round(millis / 1000);
		long tempHours = tempSeconds / 3600;
		tempSeconds %= 3600;
		long tempMinutes = tempSeconds / 60;
		tempSeconds %= 60;
		// The hours field appears only from one hour up, and minutes are not zero-padded when
		// there are no hours.
		if (tempHours > 0) {
			formattedDateString = String.format("%d:%02d:%02d", tempHours, tempMinutes, tempSeconds);
		}
		else {
			formattedDateString = String.format("%d:%02d", tempMinutes, tempSeconds);
		}
		return formattedDateString;
	}

}
