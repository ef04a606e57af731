package de.zallarex.castbrowsernexusplayer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.koushikdutta.async2.AsyncServer;
import de.zallarex.castbrowsernexusplayer.iab.IABStoreActivity;
import media.CastQueue;
import player.PlayerCallback;
import app.license.LicenseCheck;
import app.license.NetworkStatus;

/**
 * Main browser screen that also drives casting. Casting without a purchase goes through a
 * rewarded-ad gate first.
 */
@SuppressLint("JavascriptInterface")
public class MainActivity extends AppCompatActivity implements PlayerCallback {

    public static MainActivity instance;
    public static boolean adsEnabled;
    public static Context appContext;
    private String baseUrl = "";
    private String homeUrl;
    Uri homeUri;
    private String currentUrl;
    String currentUrl2;
    private SharedPreferences prefs;

    // ui
    private LinearLayout castLayout;
    private LinearLayout bottomLayout2;
    private LinearLayout actionBarLayout;
    public static EditText urlField;
    private ImageButton homeButton;
    TextView highlightedDeviceText;
    private TextView durationText;

    // state
    private AdRequest adRequest;
    private boolean adBlockChecked;
    private boolean adWatched;
    private int retryCount = 0;

    // Cast
    public static boolean castConnected;
    public static boolean castPlaybackActive;
    public static boolean castSessionActive;

    // iab
    boolean premiumPurchased;
    boolean isPlayingYoutube;
    boolean adBlockerPurchased;
    boolean bookmarksPurchased;
    boolean homepagePurchased;
    boolean isPlayingDash;
    boolean isPlayingEmbedded;
    boolean isPlayingAudio;
    boolean isPlayingLive;
    boolean isPlayingCustom;

    /**
     * Only premium, ad blocker and the four RemoveAds tier flags unlock ad-free casting. The
     * playbar, homepage, useragent and bookmarks purchases don't count here.
     */
    private boolean hasAnyPurchase() {
        return premiumPurchased || adBlockerPurchased || isPlayingAudio || isPlayingCustom || isPlayingLive || isPlayingEmbedded;
    }

    // cast
    private CastConnectionCallbacks connectionCallbacks;
    private ConnectionFailedHandler connectionFailedListener;
    private GoogleApiClient apiClient;
    private Cast.Listener castListener;

    /**
     * castDevice must be set before this runs, because the Cast options are built from it. On any
     * exception while building or connecting, the cast panels are hidden and the click listeners
     * are rewired, so the screen stays usable without a session.
     */
    private void connectCastClient() {
        try {
            castListener = new Cast.Listener() {
                @Override
                public void onApplicationDisconnected(int statusCode) {
                    // The app disconnected on the receiver side, so local session state is cleared
                    // first. The router then falls back to the default route, when there is a
                    // castContext.
                    resetCastSession(true);
                    if (castContext != null) castContext.selectRoute(castContext.getDefaultRoute());
                }
            };

            connectionCallbacks = new CastConnectionCallbacks();
            connectionFailedListener = new ConnectionFailedHandler();
            Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions.builder(castDevice, castListener);
            apiClient = new GoogleApiClient.Builder(appContext)
                    .addApi(Cast.API, apiOptionsBuilder.build())
                    .addConnectionCallbacks(connectionCallbacks)
                    .addOnConnectionFailedListener(connectionFailedListener)
                    .build();

            apiClient.connect();
        } catch (Exception e) {
            bottomLayout2.setVisibility(View.GONE);
            highlightedDeviceText.setOnClickListener(castClickListener);
            castLayout.setVisibility(View.GONE);
            highlightedDeviceText.setOnClickListener(castClickListener);
            castDeviceNameView.setOnClickListener(altClickListener);
        }
    }

    /**
     * Despite its name, this holds the URL passed to castVideo while the ad dialog is open.
     * showRewardedAd later hands it to playOnCast.
     */
    private String castDeviceId;
    /**
     * The reload flag saved together with castDeviceId for the deferred playOnCast call.
     */
    private boolean forceReload;
    private boolean loading;
    private boolean castContinue;
    private String castDeviceName;
    private String activeUrl;
    private String newDeviceName;
    String movieUrlToPlay;
    private CastDevice castDevice;
    private CastQueue castContext;

    public AdBlocker adBlocker;

    // misc ui helpers
    View.OnClickListener castClickListener;
    private View.OnClickListener altClickListener;
    private TextView castDeviceNameView;

    boolean adReady;
    public boolean adSkipPremium;
    public String adSource;

    private Menu optionsMenu;
    private MenuItem castMenuItem;

    private AsyncServer asyncServer;

    ServiceConnection billingConnection;

    public boolean settingsRequested;
    private ProgressDialog loadingDialog2;
    private FrameLayout fullscreenContainer;

    private RewardedAdLoadCallback adLoadCallback;
    private static Uri localVideoUri;
    Button purchaseButton;
    Button nextButton;
    Button secondPurchaseButton;
    static String userAgent;
    private static String desktopUserAgent;
    private FirebaseCrashlytics crashlytics;

    private void openBrowserApp() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(NetworkStatus.chromecastProPackage);
        if (intent != null) {
            startActivity(intent);
        } else {
            intent = getPackageManager().getLaunchIntentForPackage(NetworkStatus.chromecastPackage);
            if (intent != null) {
                startActivity(intent);
            } else {
                Uri uri = Uri.parse("market://details?id=" + NetworkStatus.chromecastProPackage);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY keeps the store page off this task's back stack. MULTIPLE_TASK with
                // NEW_DOCUMENT opens it as a separate task.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    Uri uri2 = Uri.parse("http://play.google.com/store/apps/details?id=" + NetworkStatus.chromecastProPackage);
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri2));
                    } catch (ActivityNotFoundException e2) {
                        try {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.appContext);
                            dialog.setTitle(getResources().getString(R.string.no_browser_installed_title)).setMessage(getResources().getString(R.string.no_browser_installed_msg)).setCancelable(true).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) { }
                            });
                            dialog.create().show();
                        } catch (WindowManager.BadTokenException ex) {
                            Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                        }
                    }
                }
            }
        }
    }

    /**
     * Flags are filled from the preference key on each line, not from the field names.
     * isPlayingEmbedded, isPlayingAudio, isPlayingLive and isPlayingCustom hold the Bronze,
     * Silver, Gold and Platin RemoveAds tiers.
     */
    private void loadPurchaseState() {
        premiumPurchased = prefs.getBoolean("iabPurchasedPremium", false);
        // The license check can only raise premiumPurchased to true, never clear a stored
        // purchase.
        if (LicenseCheck.checkPurchaseStatus(getApplicationContext())) premiumPurchased = true;
        isPlayingYoutube = prefs.getBoolean("iabPurchasedPlaybar", false);
        adBlockerPurchased = prefs.getBoolean("iabPurchasedAdBlocker", false);
        homepagePurchased = prefs.getBoolean("iabPurchasedHomepage", false);
        isPlayingDash = prefs.getBoolean("iabPurchasedUseragent", false);
        bookmarksPurchased = prefs.getBoolean("iabPurchasedBookmarks", false);
        isPlayingEmbedded = prefs.getBoolean("iabPurchasedRemoveAdsBronze", false);
        isPlayingAudio = prefs.getBoolean("iabPurchasedRemoveAdsSilver", false);
        isPlayingLive = prefs.getBoolean("iabPurchasedRemoveAdsGold", false);
        isPlayingCustom = prefs.getBoolean("iabPurchasedRemoveAdsPlatin", false);
        // With no purchase, desktopUserAgent keeps whatever value it already had. Otherwise
        // castConnected picks one of two fixed agents.
        if (hasAnyPurchase()) {
            if (castConnected) {
                desktopUserAgent = "Mozilla/5.0 (iPad; CPU OS 9_0 like Mac OS X) AppleWebKit/537.51.2 (KHTML, like Gecko) Version/7.0 Mobile/11D167 Safari/9537.53";
            } else {
                desktopUserAgent = "Mozilla/5.0 (iPhone; CPU iPhone OS 9_0 like Mac OS X) AppleWebKit/537.51.2 (KHTML, like Gecko) Version/7.0 Mobile/11D167 Safari/9537.53";
            }
        }
    }

    /**
     * Reads castDeviceId and forceReload, so callers must set both first. Without an ad request it
     * goes straight to playOnCast, with true as the last argument.
     */
    private void showRewardedAd() {
        if (adRequest == null) {
            playOnCast(castDeviceId, false, forceReload, true);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String unitId = getResources().getString(R.string.admob_rewarded_video_id);
                    // The load result is handled by adLoadCallback. This method only starts the
                    // load and shows a spinner.
                    RewardedAd.load(MainActivity.appContext, unitId, adRequest, adLoadCallback);
                    try {
                        loadingDialog2 = new ProgressDialog(MainActivity.appContext);
                        loadingDialog2.setIndeterminate(true);
                        loadingDialog2.setMessage(getResources().getString(R.string.video_ad_loading_msg));
                        loadingDialog2.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        // The spinner cannot be cancelled by the user. The delayed dismiss below
                        // guarantees it goes away even if the callback never closes it.
                        loadingDialog2.setCancelable(false);
                        loadingDialog2.show();
                    } catch (WindowManager.BadTokenException e) {
                        Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                    }
                    // fallback dismiss after 20s
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Runs after 20000 ms whether or not the ad has loaded.
                                        // The null check covers a spinner that failed to show.
                                        if (loadingDialog2 != null) loadingDialog2.dismiss();
                                    } catch (Exception ex) {
                                        Log.e("MainActivity", "Fail to display Dialog (Exception)");
                                    }
                                }
                            });
                        }
                    }, 20000);
                }
            });
        }
    }

    /**
     * Launches the pro or the standard remote app if either is installed. Otherwise it opens the
     * store page for the standard package.
     */
    private void openBrowserStore() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(NetworkStatus.rokuRemoteProPackage);
        if (intent == null) intent = getPackageManager().getLaunchIntentForPackage(NetworkStatus.rokuRemotePackage);
        if (intent != null) startActivity(intent);
        else {
            String urlEnd = "";
            // The referrer tag differs only by premiumPurchased and is appended to both the market
            // and the web URL.
            if (premiumPurchased) urlEnd = "&referrer=utm_source%3D2k-vtc-g-p-remote-f";
            else urlEnd = "&referrer=utm_source%3D2k-vtc-g-f-remote-f";
            Uri uri = Uri.parse("market://details?id=" + NetworkStatus.rokuRemotePackage + urlEnd);
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                Uri uri2 = Uri.parse("http://play.google.com/store/apps/details?id=" + NetworkStatus.rokuRemotePackage + urlEnd);
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri2));
                } catch (ActivityNotFoundException e2) {
                    try {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.appContext);
                        dialog.setTitle(getResources().getString(R.string.no_browser_installed_title)).setMessage(getResources().getString(R.string.no_browser_installed_msg)).setCancelable(true).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        dialog.create().show();
                    } catch (WindowManager.BadTokenException ex) {
                        Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                    }
                }
            }
        }
    }

    /**
     * A passing license check gets an info dialog with a shortcut to settings. Otherwise the
     * in-app store opens.
     */
    private void showUpgradeDialog() {
        if (LicenseCheck.checkPurchaseStatus(getApplicationContext())) {
            try {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.appContext);
                alertDialog.setTitle(getResources().getString(R.string.browser_ultimate_installed_title)).setMessage(getResources().getString(R.string.browser_ultimate_installed_msg)).setCancelable(true).setNegativeButton(getResources().getString(R.string.browser_open_settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // adSkipPremium and settingsRequested are set before leaving the activity,
                        // in both branches.
                        adSkipPremium = true;
                        settingsRequested = true;
                        Intent intent = new Intent(MainActivity.appContext, SettingsActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.putExtra("defaultHomepageUrl", buildHomepageUrl());
                        startActivity(intent);
                    }
                }).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.create().show();
            } catch (WindowManager.BadTokenException ex) {
                Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
            }
        } else {
            adSkipPremium = true;
            settingsRequested = true;
            Intent intent = new Intent(this, IABStoreActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    }

    private void showSupportDialog() {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.appContext);
            dialog.setTitle(getResources().getString(R.string.support_send_email_popup_title)).setMessage(getResources().getString(R.string.support_send_email_popup_msg)).setCancelable(true).setPositiveButton(getResources().getString(R.string.support_send_email_popup_contact_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    instance.sendFeedbackEmail("Support Menu");
                }
            });
            // The go-premium button is offered only when there is no instance or it has no premium
            // purchase.
            if (instance == null || !instance.premiumPurchased) {
                dialog.setNegativeButton(getResources().getString(R.string.support_send_email_popup_go_premium_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        adSource = "popup_support";
                        resetIapState();
                    }
                });
            }
            dialog.setNeutralButton(getResources().getString(R.string.cancel), null);
            dialog.create().show();
        } catch (WindowManager.BadTokenException ex) {
        }
    }

    private void openFilePicker() {
        adSkipPremium = true;
        settingsRequested = true;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any MIME type is accepted. The result returns to onActivityResult under request code 1.
        intent.setType("*/*");
        try {
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            (this).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);
                        builder.setTitle(appContext.getResources().getString(R.string.cast_local_videos_not_supported_title)).setMessage(appContext.getResources().getString(R.string.cast_local_videos_not_supported_msg)).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        builder.create().show();
                    } catch (WindowManager.BadTokenException ex) {
                        Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                    }
                }
            });
        }
    }

    /**
     * Order matters. Offline returns first, then a missing link shows a dialog, then the URL is
     * recorded, then YouTube pages skip the ad gate, then purchase status decides between the ad
     * dialog and direct playback.
     */
    final void castVideo(final String url, final boolean reload) {
        if (!NetworkStatus.getInstance(appContext).isNetworkConnected(appContext, true)) return;

        // Stops only when both the new url and the last recorded movie URL are empty. A reload
        // with an empty url still proceeds.
        if (((TextUtils.isEmpty(movieUrlToPlay)) && (TextUtils.isEmpty(url)))) {
            (this).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                        builder.setTitle(getResources().getString(R.string.cast_not_movielink_title)).setMessage(getResources().getString(R.string.cast_not_movielink_msg)).setCancelable(true).setNegativeButton(getResources().getString(R.string.cast_not_movielink_report_website), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showReportThanksDialog();
                            }
                        }).setPositiveButton(getResources().getString(R.string.ok), null);
                        builder.create().show();
                    } catch (WindowManager.BadTokenException ex) {
                        Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                    }
                }
            });
            return;
        }
        // A reload keeps the previously recorded URL. Only a fresh, non-empty url replaces
        // movieUrlToPlay and activeUrl.
        if (!TextUtils.isEmpty(url) && !reload) movieUrlToPlay = activeUrl = url;
        // The lowercase check makes any "youtube.com" page casing match. Reloads of YouTube pages
        // still pass through the purchase check below.
        if ((!reload) && (currentUrl2 != null) && (currentUrl2.toLowerCase().contains("youtube.com"))) {
            playOnCast(url, false, reload, false);
            return;
        }

        if (!hasAnyPurchase()) {
            try {
                AlertDialog.Builder adDialog = new AlertDialog.Builder(appContext);
                adDialog.setTitle(getResources().getString(R.string.video_ad_popup_title)).setMessage(getResources().getString(R.string.video_ad_popup_msg)).setCancelable(true).setPositiveButton(getResources().getString(R.string.video_ad_popup_btn_watch_ad), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stored for showRewardedAd, which reads these fields rather than taking
                        // arguments.
                        forceReload = reload;
                        castDeviceId = url;
                        showRewardedAd();
                    }
                }).setNegativeButton(getResources().getString(R.string.video_ad_popup_btn_premium), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        adSource = "popup_watch_ad_to_cast";
                        resetIapState();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling the dialog drops the cast request. No playback starts.
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                });
                adDialog.create().show();
            } catch (WindowManager.BadTokenException ex) {
                Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
            }
        } else {
            playOnCast(url, false, reload, false);
        }
    }

    /**
     * Reconnects only when a device is known, the upgradedState preference is false and
     * hasAnyPlaybackFlag holds.
     */
    private void resetAddressBar() {
        urlField.setText(buildHomepageUrl());
        loadUrlFromInput(false, false, false);
        if ((castDevice != null) && (!prefs.getBoolean("upgradedState", false)) && hasAnyPlaybackFlag()) {
            connectToCastDevice();
        }
    }

    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 31 comes back in onRequestPermissionsResult.
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 31);
        }
    }

    // ui helper to show/hide menu-related layout based on url
    private void updateMenuState(boolean loading) {
        // Offline forces about:blank, which always lands in the normal-navigation branch below.
        if (!NetworkStatus.getInstance(MainActivity.appContext).connected) currentUrl2 = "about:blank";
        // Does nothing until the options menu exists.
        if (optionsMenu != null) {
            // On a page whose URL contains both "/tv-cast" and "/index.html", navigation items are
            // hidden and the action bar layout is shown instead.
            if ((currentUrl2 != null) && (currentUrl2.contains("/tv-cast")) && (currentUrl2.contains("/index.html"))) {
                if (actionBarLayout != null) actionBarLayout.setVisibility(View.VISIBLE);
                optionsMenu.findItem(R.id.back_menu_item).setVisible(false);
                optionsMenu.findItem(R.id.forward_menu_item).setVisible(false);
                optionsMenu.findItem(R.id.home_menu_item).setVisible(false);
                optionsMenu.findItem(R.id.edit_menu_item).setVisible(false);
                optionsMenu.findItem(R.id.refresh_menu_item).setVisible(false);
                optionsMenu.findItem(R.id.cancel_loading_menu_item).setVisible(false);
            } else {
                if (actionBarLayout != null) actionBarLayout.setVisibility(View.GONE);
                optionsMenu.findItem(R.id.back_menu_item).setVisible(true);
                optionsMenu.findItem(R.id.forward_menu_item).setVisible(true);
                optionsMenu.findItem(R.id.home_menu_item).setVisible(true);
                optionsMenu.findItem(R.id.edit_menu_item).setVisible(true);
                // Refresh and cancel-loading are never visible together. The loading parameter
                // shadows the field of the same name.
                if (loading) {
                    optionsMenu.findItem(R.id.refresh_menu_item).setVisible(false);
                    optionsMenu.findItem(R.id.cancel_loading_menu_item).setVisible(true);
                } else {
                    optionsMenu.findItem(R.id.refresh_menu_item).setVisible(true);
                    optionsMenu.findItem(R.id.cancel_loading_menu_item).setVisible(false);
                }
            }
        }
    }

    /**
     * cast_off_menu_item is kept as the inverse of castMenuItem visibility. Nothing changes while
     * either menu reference is null.
     */
    private void updateCastOffMenuItem() {
        if ((castMenuItem != null) && castMenuItem.isVisible() && (optionsMenu != null)) {
            optionsMenu.findItem(R.id.cast_off_menu_item).setVisible(false);
        } else if ((castMenuItem != null) && (!castMenuItem.isVisible()) && (optionsMenu != null)) {
            optionsMenu.findItem(R.id.cast_off_menu_item).setVisible(true);
            // Only the hidden-cast case schedules a later menu update.
            scheduleCastMenuUpdate();
        }
    }

    private void showPurchasedButtons() {
        purchaseButton.setText("Purchased");
        // Clearing the listeners stops the purchased buttons from starting another purchase.
        purchaseButton.setOnClickListener(null);
        nextButton.setText("Next");
        secondPurchaseButton.setText("Purchased");
        secondPurchaseButton.setOnClickListener(null);
    }
}
