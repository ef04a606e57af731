package de.zallarex.castbrowsernexusplayer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import app.license.LicenseCheck;
import app.license.NetworkStatus;
import com.google.android.gms.cast.CastDevice;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.locks.ReadWriteLock;
import okhttp3.Response;

@SuppressLint("JavascriptInterface")
public class MainActivity extends AppCompatActivity implements player.PlayerCallback {
	private static final String TAG = "MainActivity";
	public static boolean castConnected;
	public static Context appContext;
	public static boolean adsEnabled;
	public static boolean castSessionActive;
	public static EditText urlField;
	private static Uri localVideoUri;
	private static String cloudflareUserAgent;
	private final static int REQUEST_CODE = 1;
	private static String desktopUserAgent;
	boolean pageFinished;
	public boolean backEnabled;
	public WebView webView;
	public int sdkVersion;
	public FirebaseAnalytics analytics;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	private boolean ratingRemindLater;
	private String currentUrl, homeUrl, currentPageUrl, parserUrl, activeUrl, lastErrorMessage;
	String currentUrl2, movieUrlToPlay, movieUrlDisplayed, embeddedPlayerUrl;
	String detectedUrl = "";
	private String baseUrl = "";
	private int playbarInterval;
	boolean homepagePurchased, premiumPurchased;
	private boolean controlsVisible;
	private boolean customViewShowing;
	boolean hasPendingIntent;
	private SeekBar seekBar;
	private TextView durationText, currentTimeText;
	private FirebaseCrashlytics crashlytics;
	ProgressBar castProgress;
	TextView castHintText;
	private TextView castActionAltView;
	RelativeLayout mainLayout;
	private LinearLayout castLayout;
	private RelativeLayout bottomBar;
	private LinearLayout bottomLayout2;
	private ImageButton castButton;

	private boolean hasVideoLink;
	View.OnClickListener castClickListener;
	private View.OnClickListener adClickListener;
	private View.OnClickListener altClickListener;
	private VideoChromeClient chromeClient;
	private FrameLayout fullscreenContainer;
	private CastDevice castDevice;
	private ReadWriteLock clearLock;
	private ArrayList<MediaItem> blockRules;
	private ArrayList<String> iframeUrls;
	private ArrayList<String> collectedUrls;
	private int retryCount = 0;
	private RelativeLayout controlsLayout;
	private boolean adShown2 = false;
	private boolean overlayShown;
	private boolean hasIntentData;

	/**
	 * Resets the detected video state of the current page.
	 */
	public void resetPlaybackState() {
		if (webView != null)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		lastErrorMessage = "";
		castHintText.setText(getResources().getString(R.string.browser_no_videolink_found));
		castProgress.setVisibility(View.VISIBLE);
		currentPageUrl = "";
		embeddedPlayerUrl = "";
		parserUrl = "";
		movieUrlToPlay = "";
		movieUrlDisplayed = "";
		activeUrl = "";
		adShown2 = false;
		detectedUrl = "";
		if (blockRules != null) {
			// The list is cleared under the write lock of clearLock so that code holding its read
			// lock never sees it half cleared.
			clearLock.writeLock().lock();
			blockRules.clear();
			clearLock.writeLock().unlock();
		}
		castActionAltView.setVisibility(View.GONE);
		// After a reset iframeUrls is null, not empty, so code reading it must allow for null.
		iframeUrls = null;
		bottomBar.setVisibility(View.GONE);
		hasVideoLink = false;
		bottomLayout2.setVisibility(View.GONE);
		castLayout.setVisibility(View.GONE);
		castHintText.setOnClickListener(castClickListener);
		castActionAltView.setOnClickListener(altClickListener);
		hasIntentData = false;
	}

	/**
	 * Stores the cookies into browser
	 *
	 * @param httpResponse Response object in which cookies are present.
	 * @param domain       Domain for which the cookies should be set.
	 */
	public void storeCookies(Response httpResponse, String domain) {
		try {
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeExpiredCookie();
			for (String cookie : httpResponse.headers("Set-Cookie")) {
				cookieManager.setCookie(domain, cookie);
			}
		} catch (Exception e) {
			// An exception skips the flush, so cookies applied before the failure are not flushed
			// here.
			return;
		}
		flushCookies();
	}

	public void updateUrlField() {
		if (urlField != null) {
			// Without either purchase, the field always shows buildHomepageUrl() instead of
			// currentUrl.
			if (!homepagePurchased && !premiumPurchased)
				urlField.setText(buildHomepageUrl());
			else
				urlField.setText(currentUrl);
		}
	}

	/**
	 * @param data Intent from which the local video file will be handled for Casting.
	 */
	public void handleSelectedFile(Intent data) {
		String logText = "";
		try {
			// logText holds "Unknown" until the MIME type is read and then the type itself, so the
			// error dialog names the type whenever the failure came after that point.
			logText = "Unknown";
			localVideoUri = data.getData();
			final String videoUrl = buildStreamUrl();
			ContentResolver cR = appContext.getContentResolver();
			String type = cR.getType(localVideoUri);
			logText = type;
			// A missing MIME type is still cast; only a known type that is neither video nor audio
			// leads to the dialog.
			if (TextUtils.isEmpty(type))
				castVideo(videoUrl, true);
			else if (type.startsWith("video") || type.startsWith("audio"))
				castVideo(videoUrl, true);
			else {
				// The type is copied into a final local so the anonymous Runnable can capture it.
				final String type2 = type;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// Dialogs are built on appContext; a BadTokenException, thrown when
							// the window can no longer show them, is caught and the dialog is
							// dropped.
							AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
							builder.setTitle(getResources().getString(R.string.cast_local_videos_loading_failed_title))
									.setMessage(String.format(getResources().getString(R.string.cast_local_videos_video_loading_failed_msg), type2))
									.setCancelable(true)
									.setPositiveButton(getResources().getString(R.string.cast_local_videos_video_loading_failed_btn_screen_mirroring),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													openBrowserApp();
												}
											});
							AlertDialog alertDialog = builder.create();
							alertDialog.show();
						} catch (WindowManager.BadTokenException e) {
						}
					}
				});
			}
		} catch (Exception e2) {
			final String type3 = logText;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
						builder.setTitle(getResources().getString(R.string.cast_local_videos_loading_failed_title))
								.setMessage(String.format(getResources().getString(R.string.cast_local_videos_video_loading_failed_msg), type3))
								.setCancelable(true)
								.setPositiveButton(getResources().getString(R.string.cast_local_videos_video_loading_failed_btn_screen_mirroring),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												openBrowserApp();
											}
										});
						AlertDialog alertDialog = builder.create();
						alertDialog.show();
					} catch (WindowManager.BadTokenException e) {
					}
				}
			});
		}
	}

	/**
	 * Loads the homepage settings and puts the matching URL into the URL field.
	 */
	public void loadHomepageSettings() {
		//iabPreferences
		SharedPreferences sharedPref = prefs;
		homepagePurchased = sharedPref.getBoolean("iabPurchasedHomepage", false);
		controlsVisible = sharedPref.getBoolean("homepageSaveOnExitEnabled", false);
		homeUrl = sharedPref.getString("homepageUrlLastVisited", buildHomepageUrl());
		currentUrl = sharedPref.getString("homepageSavedUrl", buildHomepageUrl());
		// controlsVisible holds the "homepageSaveOnExitEnabled" preference here; when it is set,
		// the last visited URL is shown unless it contains "/tv-cast", in which case the saved
		// homepage URL is shown.
		if (!controlsVisible)
			updateUrlField();
		else
			// If cast remote URL
			if (homeUrl.contains("/tv-cast"))
				urlField.setText(currentUrl);
			else
				urlField.setText(homeUrl);
	}

	/**
	 * Copies the video link to the clipboard.
	 *
	 * @param videoLink video link
	 */
	public void copyToClipboard(String videoLink) {
		if (!TextUtils.isEmpty(videoLink)) {
			// Before API level 11 only android.text.ClipboardManager exists; ClipData and
			// setPrimaryClip need API 11 or later.
			if (sdkVersion < 11) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(videoLink);
			} else {
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				android.content.ClipData clip = ClipData.newPlainText(getResources().getString(R.string.browser_videolink_label), videoLink);
				clipboard.setPrimaryClip(clip);
			}
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.browser_videolink_copied), Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.browser_videolink_not_available_for_copy), Toast.LENGTH_LONG).show();
	}

	/**
	 * Send feedback to developer by email.
	 */
	public void sendFeedbackEmail(String reason) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		boolean fileAttached = false;
		try {
			final File file = new File(getFilesDir(), "de.zallarex.castbrowsernexusplayer.log");
			// The authority must match the FileProvider declared in the manifest or getUriForFile
			// throws, which leaves the log unattached.
			Uri uri = FileProvider.getUriForFile(getApplicationContext(), "de.zallarex.castbrowsernexusplayer.provider", file);
			// An empty log is not attached, so the body mentions a crash report only when a
			// non-empty file was added.
			if (file.length() > 0) {
				if (uri != null) {
					emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
					fileAttached = true;
				}
			}
		} catch (Exception e) {
		}
		NetworkStatus.getInstance(appContext).isNetworkConnected(appContext, false);
		// ULTIMATE takes precedence over PREMIUM; with versionName "3.1" and versionCode 42 the
		// version reads "3.1.42", or "?" when the package info could not be read.
		emailIntent.putExtra(Intent.EXTRA_SUBJECT,
				(LicenseCheck.checkPurchaseStatus(getApplicationContext()) ? "ULTIMATE " : (premiumPurchased ? "PREMIUM " : ""))
						+ (adsEnabled ? "VTC " : "VTC-")
						+ getResources().getString(R.string.feedback_mail_appname) + " "
						+ (pInfo == null ? "?" : (pInfo.versionName + "." + pInfo.versionCode))
						+ " - " + reason);
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.feedback_mail_address)});
		String deviceInfo = Build.MANUFACTURER + " / " + Build.MODEL;
		emailIntent.putExtra(Intent.EXTRA_TEXT,
				getResources().getString(R.string.feedback_mail_android_device_text) + "\n"
						+ deviceInfo + "\n"
						+ NetworkStatus.getInstance(appContext).getSystemVersion() + "\n"
						+ NetworkStatus.getInstance(appContext).getNetworkDescription() + "\n"
						+ "Wi-Fi: " + (NetworkStatus.getInstance(appContext).wifiConnected ? "Yes" : "No") + ", "
						+ "LAN: " + (NetworkStatus.getInstance(appContext).ethernetConnected ? "Yes" : "No") + ", "
						+ "Mobile: " + (NetworkStatus.getInstance(appContext).mobileConnected ? "Yes" : "No") + ", "
						+ "Hotspot: " + (NetworkStatus.getInstance(appContext).hotspotEnabled ? "Yes" : "No") + "\n"
						+ "\n" + (castDevice == null ? "\n" : (getResources().getString(R.string.feedback_mail_receiver_device_text) + "\n"
						+ castDevice.getModelName() + castDevice.getDeviceVersion() + "\n"
						+ "\n"
						+ "\n"))
						+ (fileAttached ? "Attached is my last crash report:" : ""));
		startActivity(Intent.createChooser(emailIntent,
				getResources().getString(R.string.feedback_mail_chooser)));
	}

	/**
	 * Shows the thank-you dialog for a reported website.
	 */
	public void showReportThanksDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
			builder.setTitle(getResources().getString(R.string.cast_not_movielink_report_website_thanks_title))
					.setMessage(getResources().getString(R.string.cast_not_movielink_report_website_thanks_msg))
					.setCancelable(true)
					.setPositiveButton(getResources().getString(R.string.ok), null);
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		} catch (WindowManager.BadTokenException e) {
		}
	}

	/**
	 * Detects mime/type as video stream -OR- detects url as video stream.
	 *
	 * @param videoUrl    video url
	 * @param contentType stream type
	 * @return boolean true if mime/url detected as video stream
	 */
	public boolean isMediaUrl(String videoUrl, String contentType) {
		// MIME-filtering
		if (!TextUtils.isEmpty(contentType) && contentType.toLowerCase().matches("video\\/mp4|video\\/mpeg|application/x-mpegurl|vnd.apple.mpegurl"))
			return true;
		else if (!TextUtils.isEmpty(videoUrl)) {
			// Playlists
			if (videoUrl.toLowerCase(Locale.getDefault()).matches("^.*(\\.m3u|\\.pls|\\.ram|\\.asx|\\.qtl)(\\?.*|$)")) {
				// Playlist URLs are handed to scanPlaylistUrl and count as media even before that
				// scan has found anything.
				scanPlaylistUrl(videoUrl);
				return true;
			} else if (videoUrl.toLowerCase(Locale.getDefault()).matches("^.*(\\.mp4|\\.mp4|\\.webm|\\.m3u8|\\.mkv|videoplayback|\\.ism|\\.3gp|\\.m4v|\\.mpg|\\.mpd)(\\?.*|/.*|#.*|$)")
					// OR AUDIO
					|| videoUrl.toLowerCase(Locale.getDefault()).matches("^.*(\\.mp3|\\.nsv|\\.webm|\\.wav|\\.aac|\\.flac|\\.ogg|\\.m4a)(\\?.*|$)")) {
				// Streaming url wrapping another url: hand over the inner media url and skip this one
				if (videoUrl.contains("/http")) {
					String realMrl = videoUrl.substring(videoUrl.indexOf("/http") + 1, videoUrl.length());
					try {
						realMrl = Uri.decode(realMrl);
						if (!TextUtils.isEmpty(realMrl)) {
							if (isMediaUrl(realMrl, null)) {
								MediaItem mi = new MediaItem(realMrl);
								mi.setWebsiteUrl(currentUrl2);
								try {
									URL urlObj = new URL(currentUrl2);
									String baseUrl2 = urlObj.getProtocol() + "://" + urlObj.getHost();
									mi.setWebsiteOrigin(baseUrl2);
								} catch (MalformedURLException e) {
									e.printStackTrace();
									mi.setWebsiteOrigin(currentUrl2);
								}
								Uri uri = Uri.parse(currentUrl2);
								if (uri != null && !TextUtils.isEmpty(uri.getHost()))
									baseUrl = uri.getScheme() + "://" + uri.getHost();
								handleMediaFound(mi, false);
							}
						}
					} catch (Exception ex) {
					}
					// A wrapper URL is never reported as media itself, whether or not the inner
					// URL was accepted.
					return false;
				}
				// Video frames
				if (videoUrl.contains("/embed/")) {
					return false;
				} else if (videoUrl.contains("redirector") && videoUrl.contains("videoplayback")) {
					return false;
				} else {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Asks the user for a rating and offers to send feedback.
	 */
	public void showRatingDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
			builder.setTitle(getResources().getString(R.string.rating_feedback_title))
					.setMessage(getResources().getString(R.string.rating_feedback_msg))
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.rating_feedback_yes_button),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									sendFeedbackEmail("Rating");
								}
							})
					.setNeutralButton(getResources().getString(R.string.rating_feedback_no_button),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// "No" stores the choice at once with a synchronous commit,
									// while "Later" leaves the stored preference unchanged.
									ratingRemindLater = false;
									prefsEditor.putBoolean("ratingRemindLater", ratingRemindLater);
									prefsEditor.commit();
								}
							})
					.setNegativeButton(getResources().getString(R.string.rating_feedback_later_button),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									;
								}
							});
			builder.create().show();
		} catch (WindowManager.BadTokenException e) {
			Log.e(TAG, "Fail to display Dialog (BadTokenException)");
		}
	}

	/**
	 * Returns true if the url is unusable or of a format that cannot be cast.
	 *
	 * @param videoUrl An URL to check
	 * @param contentType   A MIME-TYPE to check
	 * @return boolean true if video stream type is unsupported
	 */
	public boolean handleUnsupportedFormat(String videoUrl, String contentType, boolean display) {
		// Empty values, "_blank", data: URLs and URLs containing "undefined" fall through to
		// return true without a dialog, so they always count as unsupported.
		if (!TextUtils.isEmpty(videoUrl) && !videoUrl.toLowerCase().equals("_blank") && !videoUrl.startsWith("data:") && !videoUrl.contains("undefined")) {
			// FLV, WMV, AVI, MOV, 3G2, M2V
			if (!videoUrl.toLowerCase(Locale.getDefault()).matches("^.*(\\.flv|\\.flv|\\.wmv|\\.avi|\\.mov|\\.3g2|\\.m2v)(\\?.*|$)")
					// AUDIO - MIDI, AC3, MKA, VOC, AMR, AIFF, RA, WMA
					&& !videoUrl.toLowerCase(Locale.getDefault()).matches("^.*(\\.mid|\\.ac3|\\.mka|\\.voc|\\.amr|\\.aiff|\\.ra|\\.wma)(\\?.*|$)")
					&& !checkUrlEmpty(contentType))
				return false;
			// The dialog is shown only for URLs that passed the first filter and only when display
			// is true; callers get the same return value either way.
			if (display)
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
							builder.setTitle(getResources().getString(R.string.browser_unsupported_format_title));
							builder.setMessage(getResources().getString(R.string.browser_unsupported_format_msg))
									.setCancelable(true)
									.setPositiveButton(getResources().getString(R.string.cast_video_loading_failed_btn_screen_mirroring),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													openBrowserApp();
												}
											});
							builder.create().show();
						} catch (WindowManager.BadTokenException e) {
							Log.e(TAG, "Fail to display Dialog (BadTokenException)");
						}
					}
				});
		}
		return true;
	}

	/**
	 * Report an issue about a real error appeared related to streaming url.
	 */
	public void showVideoErrorFeedbackDialog() {
		if (analytics != null) {
			Bundle params = new Bundle();
			String deviceInfo = Build.MANUFACTURER + " / " + Build.MODEL;
			params.putString("device", deviceInfo);
			String osVersion = NetworkStatus.getInstance(appContext).getSystemVersion();
			params.putString("android_os", osVersion);
			params.putString("receiver", "Chromecast/AndroidTV");
			// Videolink
			String ul = TextUtils.isEmpty(movieUrlToPlay) ? "?" : movieUrlToPlay.substring(0, Math.min(movieUrlToPlay.length(), 99));
			params.putString("url_video", ul);
			ul = TextUtils.isEmpty(currentUrl2) ? "?" : currentUrl2.substring(0, Math.min(currentUrl2.length(), 99));
			params.putString("url_website", ul);
			// Report as analytics event
			analytics.logEvent("cast_error", params);
		}
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
			builder.setTitle(getResources().getString(R.string.cast_video_loading_failed_feedback_thanks_title))
					.setMessage(getResources().getString(R.string.cast_video_loading_failed_feedback_thanks_msg))
					.setCancelable(true)
					.setPositiveButton(getResources().getString(R.string.ok), null);
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		} catch (WindowManager.BadTokenException e) {
		}
	}

	/**
	 * Handles starting casting a given URL.
	 *
	 * @param videoUrl An URL to cast
	 * @return boolean - true if can cast
	 */
	public boolean handleVideoUrl(String videoUrl, String contentType, boolean autoplay) {
		if (TextUtils.isEmpty(videoUrl))
			return false;
		else if (videoUrl != null && videoUrl.equals(embeddedPlayerUrl))
			return true;
		// autoplay also decides whether the unsupported-format dialog is shown.
		if (handleUnsupportedFormat(videoUrl, contentType, autoplay))
			return false;
		handleMediaFound(new MediaItem(videoUrl), autoplay);
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A local file was picked
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE) {
				// While a cast session is active, the picked file is handled 500 ms later instead
				// of at once; the no-argument Handler posts to the looper of the calling thread.
				if (!castSessionActive) {
					handleSelectedFile(data);
				} else {
					// Handle the file after a short delay
					new Handler().postDelayed(new DeferredIntentRunnable(this, data), 500);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// When mainLayout is visible, Back keeps its default behaviour and the browser logic below
		// is skipped.
		if (mainLayout.getVisibility() == View.VISIBLE) {
			super.onBackPressed();
			return;
		}
		// A custom view is closed first, so one Back press leaves it without also navigating the
		// web view.
		if (customViewShowing)
			chromeClient.onHideCustomView();
		else {
			removePopupWebView();
			// Going back requires an earlier history entry, not only canGoBack().
			if (webView != null && webView.canGoBack() && webView.copyBackForwardList().getCurrentIndex() > 0) {
				castButton.setVisibility(View.GONE);
				castHintText.setOnClickListener(castClickListener);
				goBackInWebView();
			} else {
				// When hasPendingIntent is set, Back leaves at once without the confirmation
				// dialog.
				if (hasPendingIntent) {
					super.onBackPressed();
					return;
				}
				// Last history entry: ask before leaving
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
					builder.setTitle(getResources().getString(R.string.browser_history_back_last_title))
							.setMessage(getResources().getString(R.string.browser_history_back_last_msg))
							.setCancelable(true)
							.setPositiveButton(getResources().getString(R.string.browser_history_back_last_quit_button),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// The task moves to the background instead of
											// finishing, so the activity stays alive.
											moveTaskToBack(true);
										}
									}).setNegativeButton(getResources().getString(R.string.browser_history_back_last_cancel_button),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											;
										}
									});
					builder.create().show();
				} catch (WindowManager.BadTokenException e) {
					Log.e(TAG, "Fail to display Dialog (BadTokenException)");
				}
			}
		}
	}
}
