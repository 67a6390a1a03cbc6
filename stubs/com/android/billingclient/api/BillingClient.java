// Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing, the
// SkuDetails-era API as in 7.x): the Play billing service can't be reached here. It connects,
// answers product details from the catalog file catalog.json beside this class, reports no
// purchases and answers every purchase flow unpaid (USER_CANCELED). Only the tests, through their
// own helper in this package, can mark a product paid (paidSkus) or make the setup fail.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BillingClient {

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
    }

    // Package-private, so that only code in this package (the tests' helper) can reach them.
    static final Set<String> paidSkus = new LinkedHashSet<>();
    static int setupResponseCode = BillingResponseCode.OK;

    private static final Set<String> acknowledgedTokens = new HashSet<>();
    private static List<SkuDetails> catalog;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored here, while Play Billing's builder keeps it to bind the Play Store's
     * billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            }
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        // Setup is answered on the main looper with the tests' code and no service binding, so
        // onBillingServiceDisconnected is never called. Play Billing calls it when the connection
        // drops.
        mainHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(setupResponseCode)));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails skuDetails : getCatalog()) {
            if (skuDetails.getType().equals(params.getSkuType()) && params.getSkusList().contains(skuDetails.getSku())) {
                found.add(skuDetails);
            }
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        List<Purchase> purchases = new ArrayList<>();
        for (SkuDetails skuDetails : getCatalog()) {
            if (skuDetails.getType().equals(skuType) && paidSkus.contains(skuDetails.getSku())) {
                purchases.add(ownedPurchase(skuDetails.getSku()));
            }
        }
        mainHandler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases));
    }

    /**
     * No purchase screen opens and the activity is ignored, unlike in Play Billing. The outcome
     * reaches only the purchases listener, posted to the main looper.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.getSkuDetails().getSku();
        mainHandler.post(() -> {
            if (paidSkus.contains(sku)) {
                List<Purchase> purchases = new ArrayList<>(Collections.singletonList(ownedPurchase(sku)));
                purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases);
            } else {
                purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        acknowledgedTokens.add(params.getPurchaseToken());
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
    }

    private static Purchase ownedPurchase(String sku) {
        String token = "token." + sku;
        return new Purchase(token, acknowledgedTokens.contains(token));
    }

    private static synchronized List<SkuDetails> getCatalog() {
        if (catalog == null) {
            List<SkuDetails> loaded = new ArrayList<>();
            try (InputStream input = BillingClient.class.getResourceAsStream("catalog.json")) {
                JSONArray products = new JSONArray(new String(input.readAllBytes(), StandardCharsets.UTF_8));
                for (int i = 0; i < products.length(); i++) {
                    loaded.add(new SkuDetails(products.getJSONObject(i).toString()));
                }
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("Billing catalog can't be read", e);
            }
            catalog = loaded;
        }
        return catalog;
    }
}
