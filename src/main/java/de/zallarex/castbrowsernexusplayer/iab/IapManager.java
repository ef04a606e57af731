/*
 * Wraps a Play Billing client for one activity: connect opens the service connection,
 * queryPurchases looks up owned in-app products, launchPurchase fetches one product's details and
 * opens the billing flow, and acknowledgePurchase confirms a purchase by its token. Requests made
 * while disconnected are parked in restoreOnConnect and pendingProductId and replayed by the setup
 * callback, which on success queries purchases first and then starts any parked purchase.
 * Purchase-flow results and query hits both pass through deliver to the activity's own
 * onPurchasesUpdated on the UI thread, and failures on the purchase path pass through reportError.
 * The volatile flags are shared between calling threads and billing callbacks.
 */
package de.zallarex.castbrowsernexusplayer.iab;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import de.zallarex.castbrowsernexusplayer.MainActivity;

/**
 * Talks to Play Billing for one activity: connects, queries the owned in-app products, starts a
 * purchase and acknowledges it. Results (of the purchase flow and of the purchase queries) go to
 * the activity's onPurchasesUpdated on the UI thread when the activity implements
 * PurchasesUpdatedListener.
 */
public class IapManager {

    private static final String TAG = "IapManager";

    /**
     * Used as the context for the billing client, the activity the billing flow opens on, the
     * target for UI-thread work and, when it implements PurchasesUpdatedListener, the receiver of
     * all results.
     */
    private final Activity activity;
    private final BillingClient billingClient;

    /**
     * Set true only by a successful setup callback, and cleared on setup failure or disconnect.
     */
    private volatile boolean connected;
    /**
     * Becomes true after the first query answered with OK, even when that query found nothing to
     * hand on; a failed query leaves it unchanged.
     */
    private volatile boolean queriedPurchases;
    // Set while a connection is being made for a query with restore, or for a purchase.
    private volatile boolean restoreOnConnect;
    /**
     * Product to buy once the pending connection is set up. It is a single slot, so a second
     * launchPurchase before setup replaces the first product.
     */
    private volatile String pendingProductId;

    public IapManager(Activity activity) {
        this.activity = activity;
        // The listener sends purchase-flow results straight to deliver, so flow results and query
        // results reach the activity through the same method.
        this.billingClient = BillingClient.newBuilder(activity)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                        deliver(billingResult, purchases);
                    }
                })
                .enablePendingPurchases()
                .build();
    }

    /** Connects to the billing service; once connected, the owned purchases are queried. */
    public void connect() {
        if (isConnected()) {
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The parked product is taken and cleared before the result is checked, so a
                // failed setup drops it instead of keeping it for the next connection.
                String productId = pendingProductId;
                pendingProductId = null;
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    connected = true;
                    // restoreOnConnect is consumed only on success; after a failed setup it stays
                    // set and applies to the next successful connection.
                    boolean restore = restoreOnConnect;
                    restoreOnConnect = false;
                    // The query runs before the parked purchase is launched, but both are
                    // asynchronous, so their answers may arrive in either order.
                    queryPurchases(restore);
                    if (productId != null) {
                        launchPurchase(productId);
                    }
                } else {
                    connected = false;
                    Log.w(TAG, "Billing setup failed: " + describe(billingResult));
                    // A failed setup is shown to the user only when a purchase was waiting on it;
                    // a background connect only logs.
                    if (productId != null) {
                        reportError("Purchase - Billing Code " + describe(billingResult));
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Nothing reconnects here; the next queryPurchases or launchPurchase finds
                // isConnected false and calls connect again.
                connected = false;
            }
        });
    }

    public boolean isConnected() {
        // Both must hold, so a client that reports not ready counts as disconnected even if setup
        // once succeeded.
        return connected && billingClient.isReady();
    }

    /** True once a purchase query has been answered. */
    public boolean hasQueriedPurchases() {
        return queriedPurchases;
    }

    /**
     * Plain query: only unacknowledged purchases are handed on.
     */
    public void queryPurchases() {
        queryPurchases(false);
    }

    /**
     * Queries the owned in-app products. Purchases not yet acknowledged (not handled yet) are
     * handed to the activity's onPurchasesUpdated with response code OK; when restore is true,
     * every completed purchase is handed on with ITEM_ALREADY_OWNED. Otherwise nothing is handed on.
     * Without a connection, this connects first and queries once connected.
     */
    public void queryPurchases(final boolean restore) {
        if (!isConnected()) {
            // OR-ed so a restore request still waiting for setup is not downgraded by a plain
            // query made before setup finishes.
            restoreOnConnect = restoreOnConnect || restore;
            connect();
            return;
        }
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.w(TAG, "Purchase query failed: " + describe(billingResult));
                    return;
                }
                queriedPurchases = true;
                List<Purchase> found = new ArrayList<Purchase>();
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        // Restore takes every purchase in state PURCHASED, acknowledged or not; a
                        // plain query takes every unacknowledged one in any state. Example: one
                        // acknowledged and one unacknowledged purchase, both PURCHASED: a plain
                        // query hands on one, a restore hands on both.
                        if (purchase != null && (restore ? purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED : !purchase.isAcknowledged())) {
                            found.add(purchase);
                        }
                    }
                }
                // An empty hit list is not delivered, so the activity hears nothing when there is
                // nothing to handle.
                if (found.isEmpty()) {
                    return;
                }
                // The response code tells the activity which kind of query produced the list; the
                // query's debug message is carried over.
                int code = restore ? BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED : BillingClient.BillingResponseCode.OK;
                BillingResult result = BillingResult.newBuilder()
                        .setResponseCode(code)
                        .setDebugMessage(billingResult.getDebugMessage())
                        .build();
                deliver(result, found);
            }
        });
    }

    /**
     * Starts the purchase of one in-app product: queries its details, then opens the billing flow
     * on the activity. Connects first when not connected. A failure is reported through
     * MainActivity.logPurchaseError, or as a Toast on any other activity.
     */
    public void launchPurchase(final String productId) {
        if (!isConnected()) {
            // Parked for the setup callback, which launches it after starting the purchase query.
            pendingProductId = productId;
            connect();
            return;
        }
        List<QueryProductDetailsParams.Product> products = Collections.singletonList(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();
        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> detailsList) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    reportError("Purchase - Billing Code " + describe(billingResult));
                    return;
                }
                // Only the first entry is used; the query asked for exactly one product.
                if (detailsList == null || detailsList.isEmpty() || detailsList.get(0) == null) {
                    reportError("Purchase - product not available: " + productId);
                    return;
                }
                final ProductDetails details = detailsList.get(0);
                // Hands off to the UI thread, where startBillingFlow opens the purchase screen on
                // the activity.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startBillingFlow(details);
                    }
                });
            }
        });
    }

    /** Acknowledges a completed purchase so that it is not refunded. */
    public void acknowledgePurchase(String purchaseToken) {
        // A null or empty token is ignored without a log entry.
        if (purchaseToken == null || purchaseToken.isEmpty()) {
            return;
        }
        // Unlike the other calls, this does not connect first, so a caller must acknowledge while
        // connected.
        if (!isConnected()) {
            Log.w(TAG, "Cannot acknowledge purchase: billing not connected");
            return;
        }
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                // A failed acknowledge is only logged; the purchase stays unacknowledged, so a
                // later plain queryPurchases hands it on again.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.w(TAG, "Acknowledge failed: " + describe(billingResult));
                }
            }
        });
    }

    private void startBillingFlow(ProductDetails details) {
        List<BillingFlowParams.ProductDetailsParams> paramsList = Collections.singletonList(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(details)
                        .build());
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(paramsList)
                .build();
        // Only the launch result is checked here; the outcome of the purchase itself arrives later
        // through the client's listener and deliver.
        BillingResult result = billingClient.launchBillingFlow(activity, flowParams);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            reportError("Purchase - Billing Code " + describe(result));
        }
    }

    private void deliver(final BillingResult billingResult, final List<Purchase> purchases) {
        // An activity that does not implement the listener gets nothing; results are dropped, not
        // queued.
        if (!(activity instanceof PurchasesUpdatedListener)) {
            return;
        }
        final PurchasesUpdatedListener listener = (PurchasesUpdatedListener) activity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(billingResult, purchases);
            }
        });
    }

    private void reportError(final String message) {
        // Logged on the calling thread, then shown to the user on the UI thread.
        Log.w(TAG, message);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).logPurchaseError(message);
                } else {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private static String describe(BillingResult billingResult) {
        String message = billingResult.getDebugMessage();
        // Gives the response code, plus the debug message in parentheses when there is one: code 3
        // with message "x" gives "3 (x)", and code 3 with a null or empty message gives "3".
        return billingResult.getResponseCode() + (message == null || message.isEmpty() ? "" : " (" + message + ")");
    }
}
