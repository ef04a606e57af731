/*
 * Tests premium purchasing in MainActivity and in the store screen. It calls their
 * onPurchasesUpdated with hand-built BillingResult and Purchase objects and clicks each button
 * that offers premium. start builds and idles a MainActivity and records it, so tearDown can pass
 * every one to CastTest.stopProxy. recordPurchases swaps in an IapManager subclass that logs every
 * product it is asked to buy. Assertions read the stored preferences, button texts, toasts and
 * dialogs through Robolectric shadows, and the cast steps reuse CastTest's page and video helpers.
 */
package de.zallarex.castbrowsernexusplayer;

import static de.zallarex.castbrowsernexusplayer.TestHost.idle;
import static de.zallarex.castbrowsernexusplayer.TestHost.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.cast.RemoteMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import de.zallarex.castbrowsernexusplayer.iab.IABStoreActivity;
import de.zallarex.castbrowsernexusplayer.iab.IapManager;

/** Premium purchase: the buttons that offer it, the billing results, the stored purchase state. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

    /**
     * Every MainActivity built by start in this test, kept so that tearDown reaches each one,
     * restarted instances included.
     */
    private final List<MainActivity> started = new ArrayList<MainActivity>();

    @Before
    public void setUp() {
        TestHost.resetForCast();
    }

    @After
    public void tearDown() {
        for (MainActivity activity : started) {
            CastTest.stopProxy(activity);
        }
    }

    /**
     * The job: the intro's purchase button starts the premium purchase; unpaid, it ends on the store
     * screen and unlocks nothing; paid (set by the test), the purchase is stored, the intro buttons
     * read "Purchased", casting skips the ad gate, and a restart reads the purchase back.
     */
    @Test
    public void introPurchaseUnpaidThenPaidAndRestart() throws Exception {
        // Clears showIntroDone before the start, so the intro pages the test clicks through are
        // shown.
        prefs().edit().remove("showIntroDone").commit();
        MainActivity activity = start();
        activity.findViewById(R.id.introPage1Button1).performClick();
        activity.findViewById(R.id.introPage2Button1).performClick();
        idle();
        // With no payment made, the flow must end on the store screen with the canceled toast, and
        // neither the field nor the stored flag may be set.
        assertStoreScreenStarted(activity);
        assertEquals(activity.getString(R.string.upgrade_snackbar_purchase_canceled), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.premiumPurchased);
        assertFalse(prefs().getBoolean("iabPurchasedPremium", false));

        // OK with purchase(0) is a completed payment; from here on premium must be unlocked and
        // stored.
        activity.onPurchasesUpdated(result(BillingResponseCode.OK), purchase(0));
        idle();
        assertTrue(prefs().getBoolean("iabPurchasedPremium", false));
        assertEquals("Purchased", ((Button) activity.findViewById(R.id.introPage2Button1)).getText().toString());
        assertEquals("Purchased", ((Button) activity.findViewById(R.id.introPage4Button2)).getText().toString());
        assertEquals(activity.getString(R.string.upgrade_snackbar_purchased), ShadowToast.getTextOfLatestToast());
        // the purchase reconnects the receiver (1 s later) to launch the receiver app without watermark
        TestHost.sleep(200);
        // Two seconds of looper time cover the one-second reconnect delay named above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        CastTest.findVideoOnPage(activity, CastTest.VIDEO);
        // With premium owned, the movie link must cast the page's video directly, with no ad
        // dialog first.
        activity.findViewById(R.id.movielink).performClick();
        idle();
        RemoteMediaPlayer player = ReflectionHelpers.getField(activity, "remotePlayer");
        assertNotNull(player.getMediaInfo());
        assertEquals(CastTest.VIDEO, player.getMediaInfo().getContentId());

        // A fresh instance must read premiumPurchased back from stored state, not from the earlier
        // instance.
        MainActivity restarted = start();
        assertTrue(restarted.premiumPurchased);
    }

    /** Each offer of premium starts the purchase of upgrade_sku. */
    @Test
    public void premiumButtonsStartThePremiumPurchase() throws Exception {
        prefs().edit().remove("showIntroDone").commit();
        MainActivity activity = start();
        // From here on each offer must add exactly one entry, so the size after each step counts
        // the offers so far.
        List<String> purchases = recordPurchases(activity);
        String sku = activity.getString(R.string.upgrade_sku);

        // intro page 4
        activity.findViewById(R.id.introPage4Button2).performClick();
        assertEquals(Collections.singletonList(sku), purchases);

        // the ad gate's premium button
        CastTest.findVideoOnPage(activity, CastTest.VIDEO);
        activity.findViewById(R.id.movielink).performClick();
        idle();
        // In the ad-gate dialog the negative button is the premium offer, not a dismissal.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, purchases.size());

        // the multi-video chooser, once a second video was found
        ReflectionHelpers.callInstanceMethod(activity, "handleMediaFound",
                ReflectionHelpers.ClassParameter.from(MediaItem.class, new MediaItem("http://127.0.0.1/other/clip2.mp4")),
                ReflectionHelpers.ClassParameter.from(boolean.class, false));
        idle();
        // Once a second media item is found, the multiple-video link is shown; its chooser's
        // positive button offers premium.
        activity.findViewById(R.id.multiplemovielink).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(3, purchases.size());

        // the upgrade popup after a cast with the watched ad
        activity.findViewById(R.id.movielink).performClick();
        idle();
        // The positive button here watches the ad, after which the upgrade popup becomes the
        // latest dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.cast_upgrade_popup_title), shadowOf(popup).getTitle().toString());
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(4, purchases.size());

        // the intercepted-redirect popup
        activity.showPopupRedirectDialog(CastTest.PAGE, "http://127.0.0.1/elsewhere.html");
        idle();
        // In the redirect dialog the neutral button is the premium offer.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(5, purchases.size());

        // the snackbars of a rewarded ad closed before the reward and of one that failed to show
        FullScreenContentCallback ad = ReflectionHelpers.getField(activity, "adCallback");
        ad.onAdShowedFullScreenContent();
        ad.onAdDismissedFullScreenContent();
        idle();
        clickSnackbarAction(activity, R.string.video_ad_skipped);
        assertEquals(6, purchases.size());
        ad.onAdFailedToShowFullScreenContent(new AdError(0, "stand-in", "test"));
        idle();
        clickSnackbarAction(activity, R.string.video_ad_not_displayed);
        assertEquals(7, purchases.size());

        // the ad-blocker dialog of a page script's alert
        JsResult js = new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
            }
        });
        // A page alert opens the ad-blocker dialog; the JsResult receiver does nothing, since the
        // test never reads the result.
        shadowOf(activity.webView).getWebChromeClient().onJsAlert(activity.webView, CastTest.PAGE, "hi", js);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(8, purchases.size());

        // the support dialog, reached from the purchase error dialog
        activity.onPurchasesUpdated(result(BillingResponseCode.ERROR), null);
        idle();
        // The error dialog's neutral button opens the support dialog, whose negative button starts
        // the purchase.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(9, purchases.size());
        // All nine offers must have asked for the same product, upgrade_sku.
        for (String product : purchases) {
            assertEquals(sku, product);
        }
    }

    /** Results that complete no purchase unlock nothing: pending, unknown state, a billing error. */
    @Test
    public void uncompletedPurchaseResultsUnlockNothing() throws Exception {
        MainActivity activity = start();

        // State 4 is pending: the app must show the pending dialog and unlock nothing.
        activity.onPurchasesUpdated(result(BillingResponseCode.OK), purchase(4));
        idle();
        assertEquals(activity.getString(R.string.upgrade_popup_purchase_pending_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // State 1 is neither purchased nor pending, so the error message must name the unspecified
        // state.
        activity.onPurchasesUpdated(result(BillingResponseCode.OK), purchase(1));
        idle();
        assertEquals(String.format(activity.getString(R.string.upgrade_popup_purchase_error_msg),
                        activity.getString(R.string.upgrade_purchase_state_unspecified)),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // With ERROR and no purchases, the message embeds "Billing Code 6", the numeric value of
        // BillingResponseCode.ERROR.
        activity.onPurchasesUpdated(result(BillingResponseCode.ERROR), null);
        idle();
        assertEquals(String.format(activity.getString(R.string.upgrade_popup_purchase_error_msg), "Purchase - Billing Code 6"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        assertFalse(activity.premiumPurchased);
        assertFalse(prefs().getBoolean("iabPurchasedPremium", false));
        // None of these results may start another screen, the store screen included.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** An already owned premium purchase is restored and stored. */
    @Test
    public void alreadyOwnedPurchaseIsRestored() throws Exception {
        MainActivity activity = start();
        // ITEM_ALREADY_OWNED with a null purchase list must still restore and store premium.
        activity.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null);
        idle();
        assertTrue(activity.premiumPurchased);
        assertTrue(prefs().getBoolean("iabPurchasedPremium", false));
        assertEquals("Purchased", ((Button) activity.findViewById(R.id.introPage2Button1)).getText().toString());
    }

    /**
     * The store screen: its buy button runs the purchase flow; unpaid it stays "Buy"; paid (set by the
     * test), the purchase is stored as the browser stores one, and the screen shows "Purchased".
     */
    @Test
    public void storeScreenBuysPremium() throws Exception {
        IABStoreActivity store = Robolectric.buildActivity(IABStoreActivity.class).setup().get();
        idle();
        Button buy = findButton(store);
        assertEquals(store.getString(R.string.store_buy), buy.getText().toString());
        // Unpaid, the buy button ends in the canceled toast and stays enabled so it can be tried
        // again.
        buy.performClick();
        idle();
        assertEquals(store.getString(R.string.store_purchase_canceled), ShadowToast.getTextOfLatestToast());
        assertTrue(buy.isEnabled());
        assertFalse(prefs().getBoolean("iabPurchasedPremium", false));

        // One completed purchase must store iabPurchasedPremium together with the four option
        // flags it switches on.
        store.onPurchasesUpdated(result(BillingResponseCode.OK), purchase(0));
        for (String key : new String[] {"iabPurchasedPremium", "playbarEnabled", "adBlockerEnabled",
                "adBlockerAIEnabled", "homepageSaveOnExitEnabled"}) {
            assertTrue(key, prefs().getBoolean(key, false));
        }
        // A second store screen reads the stored state: its button must read "purchased" and be
        // disabled.
        IABStoreActivity paid = Robolectric.buildActivity(IABStoreActivity.class).setup().get();
        assertEquals(store.getString(R.string.store_purchased), findButton(paid).getText().toString());
        assertFalse(findButton(paid).isEnabled());
    }

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        started.add(activity);
        return activity;
    }

    private static void assertStoreScreenStarted(MainActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Skips started activities aimed elsewhere until one targets IABStoreActivity; intents
        // without a component compare as null and are skipped, and an empty queue yields null, so
        // the assertion fails.
        while (next != null && !IABStoreActivity.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName())) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull("store screen not started", next);
    }

    /** Replaces the activity's IapManager by a connected one that records the product of each purchase it starts. */
    private static List<String> recordPurchases(MainActivity activity) {
        final List<String> products = new ArrayList<String>();
        IapManager recording = new IapManager(activity) {
            @Override
            public void launchPurchase(String productId) {
                products.add(productId);
                // Calling super after recording keeps the real purchase flow running, so the tests
                // still see its dialogs and toasts.
                super.launchPurchase(productId);
            }
        };
        recording.connect();
        idle();
        // The recorder replaces the field only after connect and idle, so every later offer goes
        // through it.
        ReflectionHelpers.setField(activity, "iapManager", recording);
        return products;
    }

    /** Clicks the action button of the snackbar that shows the message. */
    private static void clickSnackbarAction(MainActivity activity, int message) {
        TextView text = findText(activity.getWindow().getDecorView(), activity.getString(message));
        assertNotNull("no snackbar " + activity.getString(message), text);
        ViewGroup bar = (ViewGroup) text.getParent();
        // The action button is taken as the sibling right after the message text in the snackbar's
        // layout, so this depends on that child order.
        bar.getChildAt(bar.indexOfChild(text) + 1).performClick();
    }

    private static TextView findText(View view, String text) {
        // Depth-first search: the first TextView whose whole text equals the string, or null when
        // none matches.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Button findButton(IABStoreActivity store) {
        ViewGroup content = store.findViewById(android.R.id.content);
        // Assumes the first child of the content root is the layout holding the buy button; the
        // first Button among its direct children is returned.
        ViewGroup layout = (ViewGroup) content.getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof Button) {
                return (Button) layout.getChildAt(i);
            }
        }
        throw new AssertionError("no buy button");
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /** A purchase of the premium product in the given JSON purchase state (0 purchased, 4 pending). */
    private static List<Purchase> purchase(int state) throws JSONException {
        // The state is placed into the JSON, e.g. state 4 gives "purchaseState":4; product and
        // token are fixed.
        String json = "{\"productId\":\"premium\",\"purchaseState\":" + state + ",\"purchaseToken\":\"t\",\"acknowledged\":false}";
        return Collections.singletonList(new Purchase(json, ""));
    }
}
