/*
 * Builds the store screen in code, then connects an IapManager created with this activity; the buy
 * button asks it to launch the purchase flow for the product id read from a string resource.
 * Purchase results arrive in onPurchasesUpdated, which saves an owned premium purchase to
 * preferences, acknowledges it if needed and disables the button through markPurchased. The button
 * must exist before markPurchased runs, and iapManager is set before onCreate returns, so it
 * exists before any click can be handled.
 */
package de.zallarex.castbrowsernexusplayer.iab;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

import de.zallarex.castbrowsernexusplayer.R;

/**
 * The store screen: the premium product with a buy button. A completed purchase is stored in the
 * default SharedPreferences as MainActivity stores one ("iabPurchasedPremium", and the playbar, ad
 * blocker and homepage options on), which MainActivity reads again in onResume.
 */
public class IABStoreActivity extends Activity implements PurchasesUpdatedListener {

    private IapManager iapManager;
    private Button buyButton;
    /**
     * Purchases whose product list lacks this id are skipped in onPurchasesUpdated.
     */
    private String premiumProductId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        premiumProductId = getString(R.string.upgrade_sku);

        // 16 dp converted to pixels for the current screen, used for the outer padding and for the
        // gap above the product name.
        int padding = dp(16);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setText(R.string.store_title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        layout.addView(title);

        TextView productName = new TextView(this);
        productName.setText(R.string.store_premium_title);
        productName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        productName.setPadding(0, padding, 0, 0);
        layout.addView(productName);

        TextView productDescription = new TextView(this);
        productDescription.setText(R.string.store_premium_description);
        layout.addView(productDescription);

        buyButton = new Button(this);
        buyButton.setText(R.string.store_buy);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iapManager.launchPurchase(premiumProductId);
            }
        });
        layout.addView(buyButton);

        setContentView(layout);

        // A purchase already stored earlier shows the button as purchased before billing connects.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("iabPurchasedPremium", false)) {
            markPurchased();
        }

        iapManager = new IapManager(this);
        iapManager.connect();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // An OK result can come with no purchase list; in that case nothing changes.
            if (purchases == null) {
                return;
            }
            for (Purchase purchase : purchases) {
                if (purchase == null || purchase.getProducts() == null || !purchase.getProducts().contains(premiumProductId)) {
                    continue;
                }
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                    // Premium also switches the playbar, both ad blocker options and homepage
                    // saving on, the same keys SettingsActivity shows as switches.
                    editor.putBoolean("iabPurchasedPremium", true);
                    editor.putBoolean("playbarEnabled", true);
                    editor.putBoolean("adBlockerEnabled", true);
                    editor.putBoolean("adBlockerAIEnabled", true);
                    editor.putBoolean("homepageSaveOnExitEnabled", true);
                    // commit writes synchronously, so the values are stored before the screen can
                    // be left and MainActivity reads them in onResume.
                    editor.commit();
                    // An already acknowledged purchase is left alone; only a new one is
                    // acknowledged, by its token.
                    if (!purchase.isAcknowledged()) {
                        iapManager.acknowledgePurchase(purchase.getPurchaseToken());
                    }
                    markPurchased();
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    Toast.makeText(this, R.string.store_purchase_pending, Toast.LENGTH_LONG).show();
                }
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Toast.makeText(this, R.string.store_purchase_canceled, Toast.LENGTH_SHORT).show();
        } else {
            String message = billingResult.getDebugMessage();
            if (TextUtils.isEmpty(message)) {
                // With no debug message, the numeric response code is shown instead; for example,
                // code 3 shows "3".
                message = String.valueOf(responseCode);
            }
            Toast.makeText(this, getString(R.string.store_purchase_error, message), Toast.LENGTH_LONG).show();
        }
    }

    private void markPurchased() {
        buyButton.setText(R.string.store_purchased);
        buyButton.setEnabled(false);
    }

    private int dp(int value) {
        // applyDimension multiplies by the display density and the cast truncates: 16 dp at
        // density 1.5 gives 24 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
