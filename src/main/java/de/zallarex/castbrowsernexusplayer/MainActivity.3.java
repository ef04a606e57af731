package de.zallarex.castbrowsernexusplayer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import callbacks.PlayerCallback;
import cast.CastQueue;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.koushikdutta.async2.AsyncServer;
import control.CastController;
import de.zallarex.castbrowsernexusplayer.util.KeepAwakeService;
import java.util.ArrayList;
import java.util.Locale;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import utils.NetworkHelper;

@SuppressLint({ "JavascriptInterface"})
public class MainActivity extends AppCompatActivity implements PlayerCallback {

	public static Context appContext = null;
	public static MainActivity instance = null;
	public static boolean castConnected = false;
	public static boolean castPlaybackActive = false;

	static String userAgent;
	private static String cloudflareUserAgent = null;

	public static OkHttpClient httpClient2 = null;

	RelativeLayout mainLayout;
	private Toolbar toolbar;
	private ProgressBar progressBar;
	public WebView webView;
	ProgressDialog loadingDialog;
	public WebView popupWebView;
	private FrameLayout webViewContainer;

	private ArrayList<MediaItem> blockRules;

	public int sdkVersion;
	public AdBlocker adBlocker = null;
	TextView castHintText;
	String currentUrl2;

	private FullscreenChromeClient chromeClient;
	private AdblockWebViewClient completionListener;

	private LinearLayout castLayout;

	private FirebaseCrashlytics crashlytics;
	public boolean settingsRequested = false;

	private FrameLayout fullscreenContainer;

	private CastQueue castContext = null;
	private CastDevice castDevice = null;

	private CastController adManager = null;
	public boolean adSkipPremium = false;
	private boolean castPending = false;
	private boolean sessionActive;

	private Cast.Listener castListener;

	private boolean playbarEnabled;

	private AsyncServer asyncServer;

	private ImageButton homeButton;
	private ImageButton pauseButton2;
	private ImageButton forwardButton;

	private boolean isPaused = false;

	private View.OnClickListener forwardClickListener;

	private boolean loading;

	private EmbeddedHttpServer httpServer;

	private OkHttpClient httpClient3 = null;

	private String baseUrl = "";

	boolean pendingRender;
	public boolean isPopupAttached = false;
	boolean hlsTsSegments;
	boolean hlsFmp4Segments;
	boolean audioOnly;
	boolean isFullscreen;

	private ArrayList<String> blockedUrls2;
	private boolean adBlockChecked;

	private boolean firstLoad = true;
	private int retryCount = 0;

	public class StreamVariant {
		String url;
		String bitrate;
		String label;

		public String getBitrate() {
			return bitrate;
		}

		public String formatLabel() {
			try {
				float bitrateFloat = Float.parseFloat(bitrate) / 1000 / 1000;
				if (!TextUtils.isEmpty(label)) {
					return String.format("%1s (%2.1f Mbps)", label, bitrateFloat);
				} else {
					return String.format("%1.1f Mbps", bitrateFloat);
				}
			} catch (Exception e) {
				return "Unknown Quality";
			}
		}

		public String getUrl2() {
			return url;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			} else {
				if (formatLabel().equals(((StreamVariant) obj).formatLabel())) {
					return true;
				}
				return false;
			}
		}
	}

	private void setupToolbar() {

		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("");
		try {
			setSupportActionBar(toolbar);

			getSupportActionBar().setDisplayUseLogoEnabled(false);
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setDisplayShowTitleEnabled(false);

			getSupportActionBar().setTitle("");
			getSupportActionBar().setSubtitle("");
			getSupportActionBar().setWindowTitle("");

		} catch (Throwable t) {
			try {
				AlertDialog alert = new AlertDialog.Builder(appContext).create();
				alert.setTitle(getResources().getString(R.string.actionbar_error_appcompat_title));
				alert.setMessage(getResources().getString(R.string.actionbar_error_appcompat_msg));
				alert.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				alert.show();
			} catch (WindowManager.BadTokenException e) {
				Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
			}
		}
	}

	private boolean removePopupWebView() {

		if (popupWebView != null && webViewContainer != null && progressBar != null) {
			progressBar.setVisibility(View.GONE);
			webViewContainer.setPadding(0, 0, 0, 0);
			webViewContainer.removeView(popupWebView);
			popupWebView.stopLoading();
			popupWebView.destroyDrawingCache();
			popupWebView.freeMemory();
			popupWebView.setWebChromeClient(null);
			popupWebView.setWebViewClient(null);
			popupWebView.destroy();
			popupWebView = null;
			isPopupAttached = false;
			return true;
		}
		return false;
	}

	private void restoreMainLayout() {
		if (!castConnected) {
			instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		mainLayout.setVisibility(View.VISIBLE);
	}

	private void showNoChromecastDialog() {
		if (NetworkHelper.getInstance(appContext).isNetworkConnected(appContext, true)) {
			try {
				AlertDialog alert = new AlertDialog.Builder(appContext).create();
				alert.setTitle(getResources().getString(R.string.cast_no_chromecast_discovered_title));
				alert.setMessage(getResources().getString(R.string.cast_no_chromecast_discovered_msg));
				alert.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (castContext != null) {
							castContext.selectItem(castContext.getDefaultItem());
						}
					}
				});
				alert.show();
			} catch (WindowManager.BadTokenException e) {
				Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
			}
		}
	}

	private void initWebView(boolean startPageLoad) {
		if (webView == null) {
			webView = new WebView(MainActivity.this) {
				@Override
				public boolean dispatchKeyEvent(KeyEvent event) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
						if (event.getAction() == KeyEvent.ACTION_UP) {
							MainActivity.this.onBackPressed();
							return true;
						}
					}
					return super.dispatchKeyEvent(event);
				}
			};

			webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

			// Database path for html5 database persistence
			String databasePath = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();

			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setSupportMultipleWindows(true);
			webSettings.setAllowFileAccess(true);
			webSettings.setDomStorageEnabled(true);
			webSettings.setDatabaseEnabled(true);
			webSettings.setDatabasePath(databasePath);
			webSettings.setSaveFormData(true);
			webSettings.setSavePassword(true);
			webSettings.setBuiltInZoomControls(true);

			webSettings.setLoadWithOverviewMode(true);
			webSettings.setUseWideViewPort(true);
			webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

			try {
				CookieSyncManager.createInstance(MainActivity.this);
				CookieManager cookieManager2 = CookieManager.getInstance();
				if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB_MR1) {
					CookieManager.setAcceptFileSchemeCookies(true);
				}
				if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
					cookieManager2.setAcceptThirdPartyCookies(webView, true);
				}
				cookieManager2.setAcceptCookie(true);
				cookieManager2.removeExpiredCookie();
			} catch (Exception e) {
				// cookie setup is optional
			}

			if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
				webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
			}
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
			if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				webSettings.setMediaPlaybackRequiresUserGesture(false);
			}
			if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
				webSettings.setDisplayZoomControls(false);
				webSettings.setAllowContentAccess(true);
			}

			// add the JavaScript interface
			webView.addJavascriptInterface(new MainActivity.JsBridge(MainActivity.this), "HtmlViewer");

			chromeClient = new FullscreenChromeClient();
			webView.setWebChromeClient(chromeClient);
			completionListener = new AdblockWebViewClient();
			webView.setWebViewClient(completionListener);

			if (webViewContainer == null) {
				webViewContainer = findViewById(R.id.webViewPlaceholder);
			}

			webViewContainer.addView(webView);

			webView.requestFocus(View.FOCUS_DOWN);

			// Keep the WebView focused when touched
			webView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							isFullscreen = true;
						// Continue to check for focus
						case MotionEvent.ACTION_UP:
							if (!v.hasFocus()) {
								v.requestFocus();
							}
							break;
						default:
							break;
					}
					return false;
				}
			});

			cloudflareUserAgent = webView.getSettings().getUserAgentString();

			if (startPageLoad) {
				loadUrlFromInput(true, false, false);
			}
		}
	}

	private void destroyWebView() {
		if (webView != null) {
			webView.loadUrl("about:blank");
			webView.stopLoading();
			webView.destroyDrawingCache();
			webView.freeMemory();
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
			if (webViewContainer != null) {
				webViewContainer.removeView(webView);
			}
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		}
	}

	private void showTvUnsupportedDialog() {

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(appContext);

			builder.setTitle(getResources().getString(R.string.tv_unsupported_title)).setCancelable(true).setMessage(getResources().getString(R.string.tv_unsupported_msg)).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					MainActivity.this.moveTaskToBack(true);
				}
			});
			AlertDialog alert = builder.create();
			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					MainActivity.this.moveTaskToBack(true);
				}
			});
			alert.show();
		} catch (WindowManager.BadTokenException e) {
			Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
		}
	}

	private void showPurchaseErrorDialog(final String errorText) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					final AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
					builder.setCancelable(true);
					builder.setTitle(appContext.getString(R.string.upgrade_popup_purchase_error_title));
					builder.setMessage(String.format(appContext.getString(R.string.upgrade_popup_purchase_error_msg), errorText));
					builder.setPositiveButton(appContext.getString(R.string.upgrade_popup_purchase_error_btn_pro), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {

							Uri uri = Uri.parse("market://details?id=" + appContext.getPackageName() + ".pro");
							Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
							goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
							try {
								startActivity(goToMarket);
							} catch (ActivityNotFoundException e) {
								Uri uri2 = Uri.parse("http://play.google.com/store/apps/details?id=" + appContext.getPackageName() + ".pro");
								try {
									startActivity(new Intent(Intent.ACTION_VIEW, uri2));
								} catch (ActivityNotFoundException e2) {
									try {
										AlertDialog.Builder alert = new AlertDialog.Builder(appContext);
										alert.setTitle(getResources().getString(R.string.no_browser_installed_title)).setMessage(getResources().getString(R.string.no_browser_installed_msg)).setCancelable(true).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id) {
											}
										});
										alert.create().show();
									} catch (WindowManager.BadTokenException e3) {
										Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
									}
								}
							}

						}
					});
					builder.setNegativeButton(appContext.getString(R.string.upgrade_popup_purchase_error_btn_settings), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							Intent intent = new Intent();
							intent.setAction(android.provider.Settings.ACTION_SETTINGS);
							startActivity(intent);
						}
					});
					builder.setNeutralButton(appContext.getString(R.string.upgrade_popup_purchase_error_btn_support), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							showSupportDialog();
						}
					});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {

						}
					});
					builder.create().show();
				} catch (WindowManager.BadTokenException e) {
					Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
				}
			}
		});

	}

	private void connectToCastDevice() {

		final CastQueue.CastQueueItem queueItem = castContext.getSelectedItem();

		// disconnect from old cast device
		new Thread(new Runnable() {
			@Override
			public void run() {
				MainActivity.this.resetCastSession(false);
				castDevice = null;
			}
		}).start();

		// wait short time to reset cast device
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				castDevice = CastDevice.getFromBundle(queueItem.getExtras());
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						castLayout.setVisibility(View.VISIBLE);
						castHintText.setOnClickListener(null);
					}
				});
				connectCastClient();
			}
		}, 1000);

	}

	private void showPurchasePendingDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					final AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
					builder.setCancelable(true);
					builder.setTitle(appContext.getString(R.string.upgrade_popup_purchase_pending_title));
					builder.setMessage(appContext.getString(R.string.upgrade_popup_purchase_pending_msg));
					builder.setPositiveButton(appContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {

						}
					});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {

						}
					});
					builder.create().show();
				} catch (WindowManager.BadTokenException e) {
					Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
				}

			}
		});
	}

	final boolean isMediaMimeType(String url) {
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		if (url.toLowerCase(Locale.getDefault()).contains("audio/")) {
			return true;
		}

		if (url.toLowerCase(Locale.getDefault()).contains("image/") || url.toLowerCase(Locale.getDefault()).contains("/mp2t") || url.toLowerCase(Locale.getDefault()).contains("/javascript") || url.toLowerCase(Locale.getDefault()).contains("/json") || url.toLowerCase(Locale.getDefault()).contains("/gzip") || url.toLowerCase(Locale.getDefault()).contains("/pdf") || url.toLowerCase(Locale.getDefault()).contains("/xml") || url.toLowerCase(Locale.getDefault()).contains("text/vtt")) {
			return true;
		} else {

			return false;
		}

	}

	private boolean isStaticAssetUrl(String url2) {

		if (TextUtils.isEmpty(url2)) {
			return false;
		}

		if (url2.toLowerCase(Locale.getDefault()).matches("^.*(\\.css|\\/css/|\\/css|\\.js|\\/js/|\\/js|\\.php|\\/php/|\\/php|\\.jpg|\\.jpeg|\\.png|\\.gif|\\.xml|\\.vtt|\\.srt|\\.webp|\\.cgi|\\.otf|\\.woff|\\.woff2|\\.ttf|\\.json|\\.ico|\\.svg|like\\.php.*|sion\\.php.*|ents\\.php.*|_box\\.php|\\.dat|\\/ping)(#.*|\\?.*|@.*|$)")) {
			return true;
		} else {
			return false;
		}
	}

	private void showPopupWebView() {
		if (!isPopupAttached && popupWebView != null && webViewContainer != null) {
			progressBar.setVisibility(View.GONE);
			int padding = (int) (5 * (appContext.getResources().getDisplayMetrics().density));
			webViewContainer.setPadding(padding, padding, padding, padding);
			webViewContainer.addView(popupWebView);
			isPopupAttached = true;
		}
	}

	private void loadQualityOptions(final String url2) {
		if (loadingDialog == null || !loadingDialog.isShowing()) {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						loadingDialog = new ProgressDialog(appContext);
						loadingDialog.setIndeterminate(true);
						loadingDialog.setMessage(getResources().getString(R.string.cast_hls_quality_picker_loading));
						loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						loadingDialog.setCancelable(false);
						loadingDialog.show();
					} catch (WindowManager.BadTokenException e) {
						Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
					}
				}
			});
		}
		hlsTsSegments = false;
		hlsFmp4Segments = false;
		audioOnly = false;

		Request.Builder builder = new Request.Builder();
		String userAgent2 = userAgent;

		try {
			builder.url(url2);
			builder.header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
			builder.header("Connection", "keep-alive");
			builder.header("User-Agent", userAgent2);

			// the last matching item wins
			MediaItem matchedMediaItem = null;
			for (final MediaItem mediaItem : blockRules) {
				if (mediaItem.getUrl().equals(url2)) {
					matchedMediaItem = mediaItem;
				}
			}
			if (matchedMediaItem != null) {
				if (!TextUtils.isEmpty(matchedMediaItem.getReferer())) {
					builder.header("Referer", matchedMediaItem.getReferer());
				}
				if (!TextUtils.isEmpty(matchedMediaItem.getOrigin())) {
					builder.header("Origin", matchedMediaItem.getOrigin());
				}
			}

			if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP || sdkVersion < Build.VERSION_CODES.KITKAT) {
				String cookies = CookieManager.getInstance().getCookie(currentUrl2);
				if (!TextUtils.isEmpty(cookies)) {
					builder.addHeader("Cookie", cookies);
				}
			}
			builder.build();
			Request request = builder.build();
			httpClient3.newCall(request).enqueue(new HlsPlaylistCallback(this, url2));
		} catch (final Exception e) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					playOnCast(url2, true, false, true);
				}
			});
		}
	}

	public void stopKeepAwake() {
		if (MainActivity.castPlaybackActive) {
			stopService(new Intent(this, KeepAwakeService.class));
			MainActivity.castPlaybackActive = false;
		}
	}

	public void releaseServices() {
		if (!adSkipPremium) {
			if (adManager != null) {
				adManager.stop();
				adManager = null;
			}
			if (asyncServer != null) {
				asyncServer.v();
				asyncServer = null;
			}
			castPending = false;
		}
	}
}
