package de.zallarex.castbrowsernexusplayer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;
import callback.PlayerCallback;
import cast.CastController;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import de.zallarex.castbrowsernexusplayer.bookmarkFix.BookmarkImporter;
import de.zallarex.castbrowsernexusplayer.bookmarkModel.BookmarksManager;
import de.zallarex.castbrowsernexusplayer.iab.IapManager;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import app.license.LicenseCheck;
import license.LicenseSetup;
import app.license.NetworkStatus;
import okhttp3.OkHttpClient;

@SuppressLint("JavascriptInterface")
public class MainActivity extends AppCompatActivity implements PlayerCallback {
	public static Context appContext;
	public static MainActivity instance;
	public static boolean adsEnabled;
	public static boolean castPlaybackActive;
	private static Uri localVideoUri;
	public static boolean castConnected;
	private static String desktopUserAgent;
	static String userAgent;
	public static EditText urlField;
	public static OkHttpClient httpClient2;
	RelativeLayout toolbarLayout;
	private View snackbarAnchor;
	private View.OnClickListener adClickListener;
	RelativeLayout bottomLayout;
	private HorizontalScrollView scrollView;
	RelativeLayout introPage4Layout;
	public boolean backEnabled;
	RelativeLayout introPage5Layout;
	private ProgressBar progressBar;
	public boolean seekbarTracking;
	Button buttonE;
	Button buttonF;
	Button buttonG;
	Button buttonH;
	private String homeUrl;
	Button buttonI;
	private RelativeLayout iframePopupLayout;
	String embeddedPlayerUrl;
	Button button;
	private View.OnClickListener fallbackClickListener;
	private String parserUrl;
	Button buttonK;
	private ImageButton closeButton;
	private ArrayList<String> iframeUrls;
	Button buttonL;
	private RelativeLayout addressLayout;
	private ArrayList<MediaItem> mediaItems;
	private boolean adBlockEnabled;
	public int sdkVersion;
	private Button backButton;
	public boolean showFullscreen;
	private RelativeLayout movieLinkLayout;
	private boolean proxyEnabled;
	ProgressBar castProgress;
	public AdBlocker adBlocker;
	TextView castHintText;
	private OkHttpClient httpClient;
	private TextView castActionAltView;
	private LinearLayout bottomLayout2;
	private ProgressBar bufferProgress;
	String movieUrlDisplayed;
	private SharedPreferences prefs;
	private LinearLayout castLayout;
	String movieUrlToPlay;
	private SharedPreferences.Editor prefsEditor;
	private ProgressBar castProgressBar;
	String currentUrl2;
	private ImageButton castButton;
	private View.OnClickListener castControlListener;
	View.OnClickListener castClickListener;
	private View.OnLongClickListener longClickListener;
	private View.OnClickListener altClickListener;
	private FirebaseCrashlytics crashlytics;
	boolean premiumPurchased;
	public boolean settingsRequested;
	private FrameLayout fullscreenContainer;
	private k0.n_2 castContext;
	private k0.m_2 routeSelector;
	private k0.n_2.b_2 castMediaCallback;
	private boolean playbarEnabled;
	private EmbeddedHttpServer httpServer;
	private GoogleApiClient apiClient;
	private boolean sessionActive;
	private int playbarInterval;
	private IapManager iapManager;
	public RecyclerView historyList;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ProgressDialog loadingDialog2;
	private ImageButton homeButton;
	private CastController castController;
	private boolean isCastLoading;
	private ImageButton pauseButton2;
	public boolean adSkipPremium;
	private AdRequest adRequest;
	private RemoteMediaPlayer remotePlayer;
	private ImageButton forwardButton;
	private boolean adRequested;
	private RewardedAd rewardedAd;
	private TextView currentTimeText;
	private boolean forceReload;
	private FullScreenContentCallback adCallback;
	private TextView durationText;
	private String castDeviceId;
	private OnUserEarnedRewardListener rewardListener;
	private String activeUrl;
	private View.OnClickListener playClickListener;
	private RewardedAdLoadCallback adLoadCallback;
	private View.OnClickListener pauseClickListener;
	RelativeLayout mainLayout;
	private View adDivider;
	private View.OnClickListener rewindClickListener;
	RelativeLayout bottomPanel;
	private LinearLayout actionBarLayout;
	private View.OnClickListener forwardClickListener;
	private boolean firstLoadDone = true;
	private int retryCount = 0;
	private boolean hasIntentData = false;
	private boolean backgroundPlaying = false;
	private boolean firstLoad = false;
	private boolean adBlockerDialogShowing = false;
	private OkHttpClient httpClient3 = null;
	boolean isCastDirty = false;
	public boolean marketAvailable;
	boolean adBlockChecked;
	public String adSource;
	boolean pageLoading;
	private boolean isPaused;
	private RelativeLayout controlsLayout;
	private SeekBar seekBar;
	private boolean fullscreenEnabled;
	private boolean toolbarEnabled;
	private String lastSearchQuery;

	class PeriodicTask extends AsyncTask<String, String, String> {
		boolean running = false;

		@Override
		protected void onCancelled() {
			super.onCancelled();
			running = false;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			running = true;
		}

		@Override
		protected String doInBackground(String... params) {
			while (running) {
				publishProgress("start");
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
				}
				publishProgress("stop");
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... params) {
			super.onProgressUpdate(params);
			if (params[0].equalsIgnoreCase("start")) {

			} else if (params[0].equalsIgnoreCase("stop")) {

			}
		}
	}

	@Override
	@SuppressLint("JavascriptInterface")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = this;
		instance = this;
		ProcessLifecycleOwner.get().getLifecycle().a(new AppLifecycleListener());

		marketAvailable = isMarketAvailable();
		setContentView(R.layout.activity_main);

		UiModeManager uiModeManager = (UiModeManager) appContext.getSystemService(UI_MODE_SERVICE);
		// Setup runs only outside television UI mode. On a device that reports the TV feature
		// without TV mode, only the unsupported dialog is shown and every field below stays unset.
		// In television mode nothing after setContentView runs at all.
		if (uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION) {
			if((appContext.getPackageManager().hasSystemFeature("com.google.android.tv"))) {
				showTvUnsupportedDialog();
			} else {
				sdkVersion = Build.VERSION.SDK_INT;

				LicenseSetup.init();

				crashlytics = FirebaseCrashlytics.getInstance();

				// castConnected is filled from the tablet resource flag here. It picks the user
				// agent pair below, and at the end of the intro it decides whether orientation is
				// unlocked.
				castConnected = this.getResources().getBoolean(R.bool.isTablet);
				if(castConnected == true) {
					// Both branches set the same userAgent; only desktopUserAgent differs between
					// tablet and phone.
					desktopUserAgent = "Mozilla/5.0 (iPad; CPU OS 11_0 like Mac OS X) AppleWebKit/537.51.2 (KHTML, like Gecko) Version/7.0 Mobile/11D167 Safari/9537.53";
					userAgent = "Mozilla/5.0 (Linux; Android 4.4.4;) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/76.0.0.0 Mobile Safari/537.36";
				} else {
					desktopUserAgent = "Mozilla/5.0 (iPhone; CPU iPhone OS 11_0 like Mac OS X) AppleWebKit/537.51.2 (KHTML, like Gecko) Version/7.0 Mobile/11D167 Safari/9537.53";
					userAgent = "Mozilla/5.0 (Linux; Android 4.4.4;) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/76.0.0.0 Mobile Safari/537.36";
				}

				iapManager = new IapManager(this);

				historyList = findViewById(R.id.products);

				adBlocker = new AdBlocker(appContext);

				prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				prefsEditor = prefs.edit();

				// The license check is skipped while a license dialog is already showing or on an
				// emulator. Kindle or Surface devices get adsEnabled without a check. Otherwise
				// the cached "l" preference is used, and a check starts only when it is false.
				if(!LicenseCheck.dialogShowing && !NetworkStatus.isEmulator()) {
					if (NetworkStatus.isKindleOrSurface()) {
						adsEnabled = true;
					} else {
						adsEnabled = prefs.getBoolean("l", false);
						if(!adsEnabled) {
							// loadPurchaseState() runs after this block, so the premiumPurchased
							// passed here is the field's value before purchases are loaded.
							LicenseCheck.startLicenseCheck(appContext, premiumPurchased);
						}
					}
				}

				loadPurchaseState();

				castContext = k0.n_2.h(getApplicationContext());

				routeSelector = new k0.m_2.a_2()
				.b(CastMediaControlIntent.categoryForCast(getResources().getString(R.string.app_id)))
				.d();

				castMediaCallback = new MediaRouteCallback();

				// This client returns redirect responses instead of following them, so callers can
				// inspect them. httpClient2 below follows redirects and is static, shared across
				// instances.
				OkHttpClient.Builder builder = new OkHttpClient.Builder();
				builder.followRedirects(false).followSslRedirects(false);
				httpClient = builder.build();

				OkHttpClient.Builder builder2 = new OkHttpClient.Builder();
				builder2.followRedirects(true).followSslRedirects(true);
				httpClient2 = builder2.build();

				// The bookmarks manager is static and loaded once per process. If nothing can be
				// loaded, it starts empty.
				if (BookmarksActivity.bookmarksManager == null) {
					BookmarksManager tmp = BookmarksManager.loadBookmarksManager();
					if (tmp == null) {
						BookmarksActivity.bookmarksManager = new BookmarksManager();
					} else {
						BookmarksActivity.bookmarksManager = tmp;
					}
				}

				// One-time import of bookmarks stored in the old format
				FileInputStream is = null;
				// The old-format file is deleted only after both load and save succeed. On any
				// IOException it stays in place and the import is tried again on the next
				// creation.
				final File bookmarkFile = appContext.getFileStreamPath("bookmarkData");
				if (bookmarkFile != null && bookmarkFile.exists()) {
					try {
						is = appContext.openFileInput("bookmarkData");
						BookmarkImporter bi = new BookmarkImporter("bookmarkDataResult.txt");
						bi.load(is, true);
						bi.save(null);
						bookmarkFile.delete();
					} catch (EOFException eofe) {
						System.out.println("End of file reached.");
					} catch (FileNotFoundException fnfe) {
						fnfe.printStackTrace();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}  finally {
						if (is != null) {
							try {
								is.close();
							} catch (IOException ioe) {
								ioe.printStackTrace();
							}
						}
					}
				}

				// The listeners below refer to views that are looked up further down in this
				// method. That works because clicks can only arrive after onCreate returns.
				mainLayout = (RelativeLayout) findViewById(R.id.introWrapperOuterLayout);
				bottomPanel = (RelativeLayout) findViewById(R.id.introPage1WrapperLayout);
				buttonE = (Button) findViewById(R.id.introPage1Button1);
				buttonE.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						bottomPanel.setVisibility(View.GONE);
						// Premium users skip page 2. On API 33 and up they go to the notification
						// page, otherwise straight to page 5.
						if (premiumPurchased) {
							if(sdkVersion >= 33) {
								// POST_NOTIFICATIONS is a runtime permission only from API 33. If
								// it is already granted, the request button is made inert and the
								// continue button is shown at once.
								if (androidx.core.content.a_2.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
									buttonH.setText("Permission Granted");
									buttonH.setOnClickListener(null);
									buttonI.setVisibility(View.VISIBLE);
								}
								bottomLayout.setVisibility(View.VISIBLE);
							} else {
								introPage5Layout.setVisibility(View.VISIBLE);
							}
						} else {
							toolbarLayout.setVisibility(View.VISIBLE);
						}
					}
				});

				toolbarLayout = (RelativeLayout) findViewById(R.id.introPage2WrapperLayout);
				buttonF = (Button) findViewById(R.id.introPage2Button1);
				buttonF.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						adSource = "intro_2";
						resetIapState();
					}
				});
				buttonG = (Button) findViewById(R.id.introPage2Button2);
				buttonG.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						toolbarLayout.setVisibility(View.GONE);
						if(Build.VERSION.SDK_INT >= 33) {
							if (androidx.core.content.a_2.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
								buttonH.setText("Permission Granted");
								buttonH.setOnClickListener(null);
								buttonI.setVisibility(View.VISIBLE);
							}
							bottomLayout.setVisibility(View.VISIBLE);
						} else {
							introPage4Layout.setVisibility(View.VISIBLE);
						}
					}
				});

				bottomLayout = (RelativeLayout) findViewById(R.id.introPage3WrapperLayout);
				buttonH = (Button) findViewById(R.id.introPage3Button1);
				buttonH.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						requestNotificationPermission();
						// The continue button appears right after the request, whatever the user
						// answers.
						buttonI.setVisibility(View.VISIBLE);
					}
				});
				buttonI = (Button) findViewById(R.id.introPage3Button2);
				buttonI.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						bottomLayout.setVisibility(View.GONE);
						if (premiumPurchased) {
							introPage5Layout.setVisibility(View.VISIBLE);
						} else {
							introPage4Layout.setVisibility(View.VISIBLE);
						}
					}
				});

				introPage4Layout = (RelativeLayout) findViewById(R.id.introPage4WrapperLayout);
				button = (Button) findViewById(R.id.introPage4Button1);
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						introPage4Layout.setVisibility(View.GONE);
						introPage5Layout.setVisibility(View.VISIBLE);
					}
				});
				buttonK = (Button) findViewById(R.id.introPage4Button2);
				buttonK.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						adSource = "intro_4";
						resetIapState();
					}
				});

				introPage5Layout = (RelativeLayout) findViewById(R.id.introPage5WrapperLayout);
				buttonL = (Button) findViewById(R.id.introPage5Button1);
				buttonL.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mainLayout.setVisibility(View.GONE);

						if(prefsEditor != null) {
							prefsEditor.putBoolean("showIntroDone", true);
							// commit() writes the intro-done flag synchronously, before the
							// orientation change below can recreate the activity.
							prefsEditor.commit();
						}
						// Only when castConnected is false, which here means not a tablet, is
						// orientation unlocked to follow the sensor.
						if(castConnected == false) {//TABLET | SMARTPHONE
							MainActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						}
					}
				});

				actionBarLayout = (LinearLayout) findViewById(R.id.actionBarBackgroundLayout);
				actionBarLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						loadUrlFromInput(false, false, false);
					}
				});

				snackbarAnchor = (View) findViewById(R.id.snackbarPosition);
				adDivider = (View) findViewById(R.id.dividerAdview);
				scrollView = (HorizontalScrollView) findViewById(R.id.toolbarWrapperScrollView);
				progressBar = (ProgressBar) findViewById(R.id.progressBar);
				progressBar.setMax(100);

				addressLayout = (RelativeLayout) findViewById(R.id.adressLayout);
				urlField = (EditText) findViewById(R.id.urlEditText);
				closeButton = (ImageButton) findViewById(R.id.deleteUrlImageButton);
				backButton = (Button) findViewById(R.id.cancelButton);
				movieLinkLayout = (RelativeLayout) findViewById(R.id.movielinkLayout);
				castHintText = (TextView) findViewById(R.id.movielink);
				castProgress = (ProgressBar) findViewById(R.id.searchingProgressBar);

				// mutate() gives this bar its own drawable state, so the tint does not spread to
				// other views that share the same drawable.
				final Drawable drawables = castProgress.getIndeterminateDrawable().mutate();
				drawables.setColorFilter(getResources().getColor(R.color.actionbar), PorterDuff.Mode.SRC_IN);
				castProgress.setProgressDrawable(drawables);

				castActionAltView = (TextView) findViewById(R.id.multiplemovielink);

				bottomLayout2 = (LinearLayout) findViewById(R.id.pendingUpdateInfoLayout);
				bufferProgress = (ProgressBar) findViewById(R.id.pendingUpdateInfoProgressBar);
				final Drawable drawables2 = bufferProgress.getIndeterminateDrawable().mutate();
				drawables2.setColorFilter(getResources().getColor(R.color.actionbar), PorterDuff.Mode.SRC_IN);
				bufferProgress.setProgressDrawable(drawables2);

				castLayout = (LinearLayout) findViewById(R.id.pendingConnectInfoLayout);
				castProgressBar = (ProgressBar) findViewById(R.id.pendingConnectInfoProgressBar);
				final Drawable drawables3 = castProgressBar.getIndeterminateDrawable().mutate();
				drawables3.setColorFilter(getResources().getColor(R.color.actionbar), PorterDuff.Mode.SRC_IN);
				castProgressBar.setProgressDrawable(drawables3);

				castButton = (ImageButton) findViewById(R.id.playPauseImageButton);

				controlsLayout = (RelativeLayout) findViewById(R.id.playToolbarLayout);

				seekBar = (SeekBar) findViewById(R.id.playToolbarSeekbar);
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					// The last progress is kept across callbacks, so the seek on release uses the
					// final drag position.
					int lastProgress = 0;
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						lastProgress = progress;
						// The time label follows the thumb only while the user is dragging.
						if(currentTimeText != null && seekbarTracking == true) {
							// Progress is read as a percentage of the stream duration, which
							// relies on the SeekBar's default 0–100 range. For example, a duration
							// of 600000 ms at progress 25 gives 150000 ms, shown as the current
							// time.
							int position = (int) (remotePlayer.getStreamDuration() * lastProgress / 100.0);
							String currentTime = formatDuration(position);
							currentTimeText.setText(currentTime);
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						seekbarTracking = true;
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						if (isMediaActive()) {
							int position2 = (int) (remotePlayer.getStreamDuration() * lastProgress / 100.0);
							// The seek is sent only once, when the drag ends, and only if media is
							// active.
							remotePlayer.seek(apiClient, position2);
						}
						seekbarTracking = false;
					}
				});

				seekBar.getProgressDrawable().setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);
				sdkVersion = Build.VERSION.SDK_INT;
				// getThumb() exists only from API 16, so the thumb is tinted only there.
				if(sdkVersion >= 16) {
					seekBar.getThumb().setColorFilter(Color.parseColor("#cccccc"), PorterDuff.Mode.SRC_ATOP);
				}

				playButton = (ImageButton) findViewById(R.id.playToolbarPlayBtn);
				playButton.setColorFilter(Color.parseColor("#00beff"));
				pauseButton = (ImageButton) findViewById(R.id.playToolbarPauseBtn);
				pauseButton.setColorFilter(Color.parseColor("#00beff"));
				// Field names differ from the view ids: homeButton is rewind, pauseButton2 is
				// forward and forwardButton is stop.
				homeButton = (ImageButton) findViewById(R.id.playToolbarRewindBtn);
				homeButton.setColorFilter(Color.parseColor("#00beff"));
				pauseButton2 = (ImageButton) findViewById(R.id.playToolbarForwardBtn);
				pauseButton2.setColorFilter(Color.parseColor("#00beff"));
				forwardButton = (ImageButton) findViewById(R.id.playToolbarStopBtn);
				forwardButton.setColorFilter(Color.parseColor("#00beff"));

				currentTimeText = (TextView) findViewById(R.id.currentTimeTextview);
				durationText = (TextView) findViewById(R.id.totalTimeTextview);

				urlField.setSelected(false);
				loadHomepageSettings();

				urlField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
						// Enter and the GO, SEND, NEXT and DONE actions all load the typed input.
						// Every editor action hides the address bar and is consumed, even one that
						// loads nothing.
						if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
							loadUrlFromInput(false, false, true);
						} else {
							switch (actionId & EditorInfo.IME_MASK_ACTION) {
								case EditorInfo.IME_ACTION_GO:
									loadUrlFromInput(false, false, true);
									break;
								case EditorInfo.IME_ACTION_SEND:
									loadUrlFromInput(false, false, true);
									break;
								case EditorInfo.IME_ACTION_NEXT:
									loadUrlFromInput(false, false, true);
									break;
								case EditorInfo.IME_ACTION_DONE:
									loadUrlFromInput(false, false, true);
									break;
							}
						}
						addressLayout.setVisibility(View.GONE);
						return true;
					}
				});

				closeButton.setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);

				closeButton.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						// The touch listener only swaps the tint on press and release. It returns
						// false so the click listener still runs.
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							closeButton.setColorFilter(getResources().getColor(android.R.color.holo_blue_dark));
							return false;
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							closeButton.setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);
							return false;
						}
						return false;
					}
				});

				closeButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						urlField.setText("");
						urlField.requestFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(urlField, InputMethodManager.SHOW_IMPLICIT);
					}
				});

				backButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						addressLayout.setVisibility(View.GONE);
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(urlField.getWindowToken(), 0);
						// Cancelling puts back the URL of the page currently shown, dropping
						// whatever was typed.
						urlField.setText(currentUrl2);
					}
				});

				iframeUrls = new ArrayList<String>();

				iframePopupLayout = (RelativeLayout) findViewById(R.id.iframePopup);

				fallbackClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						// A single found iframe URL is loaded directly. Several are offered in a
						// list whose row 0 is an explanatory message and whose later rows are the
						// URLs.
						if(iframeUrls.size() == 1) {
							urlField.setText(iframeUrls.get(0));
							loadUrlFromInput(false,true, false);
						} else {
							try {
								AlertDialog.Builder b2 = new AlertDialog.Builder(appContext);
								if(iframeUrls.size() == 1) {
									b2.setTitle(getResources().getString(R.string.browser_iframe_popup_single));
								} else {
									b2.setTitle(getResources().getString(R.string.browser_iframe_popup_multi));
								}
								final ArrayList<String> tmp = new ArrayList<String>();
								tmp.add(getResources().getString(R.string.browser_iframe_popup_msg));
								for(int i = 0; i < iframeUrls.size(); i++) {
									tmp.add(iframeUrls.get(i));
								}

								final ArrayAdapter < String> adapter = new ArrayAdapter < String>(appContext,R.layout.select_dialog_item_cast, tmp)
								{
									private class ItemViewHolder
									{
										public TextView title;
									}
									private ItemViewHolder holder = null;

									@Override
									public View getView(final int i, View view, final ViewGroup parent)
									{
										LayoutInflater vi = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
										if(view == null)
										{
											view = vi.inflate(R.layout.select_dialog_item_cast, null);
											holder = new ItemViewHolder();
											holder.title = (TextView)view.findViewById(R.id.title);
											view.setTag(holder);
										}
										else
										{
											holder = (ItemViewHolder)view.getTag();
										}

										holder.title.setText(tmp.get(i));

										if(i == 0) {
											if (sdkVersion >= 11) {
												holder.title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
												holder.title.setSingleLine(false);
											}
											holder.title.setOnClickListener(null);
											holder.title.setTextAppearance(appContext, android.R.style.TextAppearance_Medium);
										} else {
											if (sdkVersion >= 11) {
												holder.title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
												holder.title.setSingleLine(true);
												holder.title.setMaxLines(1);
												holder.title.setTextColor(getResources().getColor(R.color.actionbar));
											}
										}
										if (sdkVersion < 11) {
											holder.title.setTextColor(MainActivity.this.getResources().getColor(R.color.dark_blue));
										}
										return view;
									}

									@Override
									public int getItemViewType(final int position)
									{
										if(position == 0)
										{
											return 0;
										}
										else
										{
											return 1;
										}
									}

									@Override
									public int getViewTypeCount()
									{
										return 2;
									}
								};

								b2.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(final DialogInterface dialog, final int id)
									{
										dialog.dismiss();
									}
								});

								b2.setAdapter(adapter, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(final DialogInterface dialog, final int position)
									{
										String url4 = adapter.getItem(position);
										urlField.setText(url4);
										loadUrlFromInput(false,true, false);
									}
								});

								b2.setCancelable(true);
								b2.setOnCancelListener(new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel(final DialogInterface dialog)
									{

									}
								});

								AlertDialog alert = b2.create();
								alert.show();

							} catch(final WindowManager.BadTokenException e) {
								Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
							}
						}
					}
				};
				iframePopupLayout.setOnClickListener(fallbackClickListener);

				movieUrlDisplayed = "";

				longClickListener = new View.OnLongClickListener() {
					public boolean onLongClick(View v) {
						// Long-press copies the detected media URL unless the current page is on
						// one of the two listed hosts or the media URL contains googlevideo.com. A
						// null page URL counts as neither host.
						if((currentUrl2 == null || (!currentUrl2.toLowerCase().contains("youtube.com") && !currentUrl2.toLowerCase().contains("vendor.example/tv-cast"))) && !movieUrlDisplayed.contains("googlevideo.com")) {
							copyToClipboard(movieUrlDisplayed);
						}
						return true;
					}
				};

				castHintText.setOnLongClickListener(longClickListener);

				castClickListener = new View.OnClickListener() {
					public void onClick(View v) {
						castVideo(null, false);
					}
				};

				castHintText.setOnClickListener(castClickListener);

				mediaItems = new ArrayList<MediaItem>();

				altClickListener = new View.OnClickListener() {
					public void onClick(View v) {
						try
						{
							AlertDialog.Builder b2 = new AlertDialog.Builder(appContext);
							b2.setTitle(getResources().getString(R.string.browser_tap_here_to_cast_multiple_popup_title));
							final ArrayList<String> tmp = new ArrayList<String>();
							tmp.add(getResources().getString(R.string.browser_tap_here_to_cast_multiple_popup_msg));
							for(int i2 = 0; i2 < mediaItems.size(); i2++) {
								tmp.add(mediaItems.get(i2).getUrl());
							}

							final ArrayAdapter < String> adapter = new ArrayAdapter < String>(appContext,R.layout.select_dialog_item_cast, tmp)
							{
								private class ItemViewHolder
								{
									TextView title;
								}
								private ItemViewHolder holder;

								@Override
								public View getView(final int i, View view, final ViewGroup parent)
								{
									LayoutInflater vi = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
									if(view == null)
									{
										view = vi.inflate(R.layout.select_dialog_item_cast, null);
										holder = new ItemViewHolder();
										holder.title = (TextView)view.findViewById(R.id.title);
										view.setTag(holder);
									}
									else
									{
										holder = (ItemViewHolder)view.getTag();
									}

									holder.title.setText(tmp.get(i));

									if(i == 0)
									{
										// Users with any purchase see the premium wording in the
										// header row.
										if(hasAnyPurchase()) {
											holder.title.setText(getResources().getString(R.string.browser_tap_here_to_cast_multiple_popup_msg_premium));
										}
										if (sdkVersion >= 11) {
											holder.title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
											holder.title.setSingleLine(false);
										}
										holder.title.setOnClickListener(null);
										holder.title.setTextColor(getResources().getColor(R.color.white));
									}
									else
									{
										if (sdkVersion >= 11) {
											// Premium users get the full URL as a marquee. Others
											// get one line shortened in the middle.
											if(premiumPurchased) {
												holder.title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
											} else {
												holder.title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
												holder.title.setSingleLine(true);
												holder.title.setMaxLines(1);
											}
											holder.title.setTextColor(getResources().getColor(R.color.actionbar));
										}
									}
									if (sdkVersion < 11) {
										holder.title.setTextColor(MainActivity.this.getResources().getColor(R.color.dark_blue));
									}
									return view;
								}

								@Override
								public int getItemViewType(final int position)
								{
									if(position == 0)
									{
										return 0;
									}
									else
									{
										return 1;
									}
								}

								@Override
								public int getViewTypeCount()
								{
									return 2;
								}
							};

							// The purchase button is offered only to users without any purchase.
							if(!hasAnyPurchase()) {
								b2.setPositiveButton(getResources().getString(R.string.browser_adblocker_get_adblocker), new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(final DialogInterface dialog, final int id)
									{
										adSource = "popup_multi_video";
										resetIapState();
									}
								});
							}

							b2.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(final DialogInterface dialog, final int id)
								{
									dialog.dismiss();
								}
							});

							b2.setAdapter(adapter, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(final DialogInterface dialog, final int position)
								{
									String url4 = adapter.getItem(position);
									castVideo(url4, false);
								}
							});

							b2.setCancelable(true);
							b2.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(final DialogInterface dialog)
								{

								}
							});

							AlertDialog alert = b2.create();
							alert.show();

						} catch(final WindowManager.BadTokenException e) {
							Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
						}
					}
				};

				castActionAltView.setOnClickListener(altClickListener);

				castControlListener = new View.OnClickListener() {
					public void onClick(View v) {
						// Pauses when playing. Otherwise it resumes if media is loaded. The second
						// check reads the player state again after the pause request.
						if(isMediaPlaying()) {
							remotePlayer.pause(apiClient);
						}
						if(!isMediaPlaying()) {
							if(isMediaActive()) {
								remotePlayer.play(apiClient);
							}
						}
					}
				};

				castButton.setOnClickListener(castControlListener);

				playClickListener = new View.OnClickListener() {
					public void onClick(View v) {
						if(isMediaActive()) {
							remotePlayer.play(apiClient);
						}
					}
				};

				playButton.setOnClickListener(playClickListener);

				pauseClickListener = new View.OnClickListener() {
					public void onClick(View v) {
						if(isMediaActive()) {
							remotePlayer.pause(apiClient);
						}
					}
				};

				pauseButton.setOnClickListener(pauseClickListener);

				rewindClickListener = new View.OnClickListener() {
					public void onClick(View v) {
						if(isMediaActive()) {
							double currentPos2 = 0;
							double newPos = 0;
							currentPos2 = remotePlayer.getApproximateStreamPosition();

							// Rewinds by playbarInterval seconds and never seeks below 1 ms. For
							// example, position 8000 ms with interval 10 gives -2000, so the seek
							// goes to 1.
							newPos = currentPos2 - (playbarInterval * 1000.0);
							if(currentPos2 - (playbarInterval * 1000.0) > 0) {
								remotePlayer.seek(apiClient, (long) newPos);
							} else {
								remotePlayer.seek(apiClient, (long) 1);
							}
						}
					}
				};

				homeButton.setOnClickListener(rewindClickListener);

				forwardClickListener = new View.OnClickListener() {
					public void onClick(View v) {
						if(isMediaActive()) {
							double currentPos = 0.0;
							double newPos2 = 0.0;
							currentPos = remotePlayer.getApproximateStreamPosition();

							// Forward skip adds playbarInterval seconds. For example, 30000 ms
							// plus 10 s gives 40000 ms.
							newPos2 = currentPos + (playbarInterval * 1000.0);
							remotePlayer.seek(apiClient, (long) newPos2);
						}
					}
				};

				pauseButton2.setOnClickListener(forwardClickListener);

				adClickListener = new View.OnClickListener() {
					public void onClick(View v) {
						// Stop releases the keep-awake state, stops the remote stream and
						// reconnects to the cast device, then clears the dirty flag.
						if(isMediaActive()) {
							stopKeepAwake();
							remotePlayer.stop(apiClient);
							connectToCastDevice();
							isCastDirty = false;
						}
					}
				};

				forwardButton.setOnClickListener(adClickListener);

				setupToolbar();

				new PeriodicTask();

				// Restored values replace the defaults set above. Keys must match exactly,
				// including case, the ones used when the state was saved. Some fields are stored
				// under other names, for example sessionActive under "is_livestream" and
				// backEnabled under "update_playbar_flag".
				if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
					pageLoading = savedInstanceState.getBoolean("is_loading");
					movieUrlToPlay = savedInstanceState.getString("movie_url_to_pLay");
					activeUrl = savedInstanceState.getString("movie_playing");
					movieUrlDisplayed = savedInstanceState.getString("movie_url_displayed");
					embeddedPlayerUrl = savedInstanceState.getString("embedded_player_url");
					parserUrl = savedInstanceState.getString("parser_url");
					currentUrl2 = savedInstanceState.getString("current_webpage_url");
					playbarEnabled = savedInstanceState.getBoolean("playbar_enabled");
					sessionActive = savedInstanceState.getBoolean("is_livestream");
					playbarInterval = savedInstanceState.getInt("playbar_interval");
					backEnabled = savedInstanceState.getBoolean("update_playbar_flag");
					seekbarTracking = savedInstanceState.getBoolean("seekbar_is_tracking");
				}

				// isCastLoading becomes true only once the user earns the reward. The ad callbacks
				// below read it to decide whether casting goes ahead.
				rewardListener = new OnUserEarnedRewardListener() {
					@Override
					public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
						isCastLoading = true;
					}
				};

				adCallback = new FullScreenContentCallback() {
					@Override
					public void onAdShowedFullScreenContent() {
						// Cleared when the ad appears, so only a reward earned during this showing
						// counts at dismissal.
						isCastLoading = false;
					}

					@Override
					public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
						isCastLoading = false;
						// Posted to the UI thread because it builds and shows views.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// setDuration(10000) overrides LENGTH_LONG. Four lines leave room
								// for the longer translated messages.
								Snackbar snackbar = Snackbar.make(snackbarAnchor, MainActivity.this.getResources().getString(R.string.video_ad_not_displayed), Snackbar.LENGTH_LONG)
									.A(Color.WHITE)
									.setDuration(10000)
									.setAction(MainActivity.this.getResources().getString(R.string.video_ad_popup_btn_premium), new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											adSkipPremium = true;
											settingsRequested = true;
											adSource = "snackbar_rewarded_ad_failed";
											resetIapState();
										}
									});

								View view = snackbar.getView();
								view.setBackgroundColor(Color.parseColor("#00beff"));
								TextView textView = (TextView) view.findViewById(R.id.snackbar_text);
								textView.setTextColor(Color.WHITE);
								textView.setMaxLines(4);
								snackbar.show();
							}
						});
					}

					@Override
					public void onAdDismissedFullScreenContent() {
						// The dismissed ad is dropped and not reused; another ad has to be loaded
						// for the next cast.
						rewardedAd = null;
						// Casting starts only when the reward was earned; a skipped ad shows the
						// premium offer instead. The flag is reset afterwards in both cases.
						if(isCastLoading == true) {
							playOnCast(castDeviceId, false, forceReload, true);
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Snackbar snackbar = Snackbar.make(snackbarAnchor, MainActivity.this.getResources().getString(R.string.video_ad_skipped), Snackbar.LENGTH_LONG)
									.A(Color.WHITE)
									.setDuration(10000)
									.B(new Snackbar.Callback() {
										@Override
										public void onDismissed(Snackbar snackbar, int event) {
										}

										@Override
										public void onShown(Snackbar snackbar) {
										}
									})
									.setAction(MainActivity.this.getResources().getString(R.string.video_ad_popup_btn_premium), new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											adSkipPremium = true;
											settingsRequested = true;
											adSource = "snackbar_rewarded_ad_skipped";
											resetIapState();
										}
									});
									View view = snackbar.getView();
									view.setBackgroundColor(Color.parseColor("#00beff"));
									TextView textView = (TextView) view.findViewById(R.id.snackbar_text);
									textView.setTextColor(Color.WHITE);
									textView.setMaxLines(4);
									snackbar.show();
								}
							});
						}

						isCastLoading = false;
					}
				};

				adLoadCallback =
				new RewardedAdLoadCallback() {
					@Override
					public void onAdLoaded(@NonNull RewardedAd ad) {
						// The loaded ad is shown at once, after the loading dialog is dismissed on
						// the UI thread.
						rewardedAd = ad;

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(loadingDialog2 != null) {
									loadingDialog2.dismiss();
								}
							}
						});
						if (rewardedAd != null) {
							adSkipPremium = true;
							settingsRequested = true;
							rewardedAd.setFullScreenContentCallback(adCallback);
							rewardedAd.show(instance, rewardListener);
						} else {
							Log.d("MainActivity", "The rewarded ad wasn't ready yet.");
							playOnCast(castDeviceId, false, forceReload, true);
						}
					}

					@Override
					public void onAdFailedToLoad(@NonNull LoadAdError adError) {

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(loadingDialog2 != null) {
									loadingDialog2.dismiss();
								}
							}
						});
						// If loading fails, casting goes ahead without an ad.
						playOnCast(castDeviceId, false, forceReload, true);
					}
				};

				// adRequest stays null until SDK initialization completes, so any ad load before
				// then has no request to use.
				MobileAds.initialize(this, new OnInitializationCompleteListener() {
					@Override
					public void onInitializationComplete(InitializationStatus initializationStatus) {
						AdRequest.Builder requestBuilder = new AdRequest.Builder();
						if(NetworkStatus.isEuropeanCountry()) {
							// request non-personalized ads
							Bundle extras = new Bundle();
							// For European countries, "npa" set to "1" asks the ad network for
							// non-personalized ads.
							extras.putString("npa", "1");
							requestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
						}
						adRequest = requestBuilder.build();
					}
				});

				// The launching intent is handled last, once every view and listener it may use
				// has been set up.
				handleIncomingIntent(getIntent());
			}
		}
	}
}
