// Stand-in for Play Billing's com.android.billingclient.api.BillingClient (the Play Billing library is not served here).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Billing client with no store behind it: it answers unpaid. Connecting succeeds, no purchase is
 * owned, product details come back for the ids asked, and every purchase flow ends with
 * USER_CANCELED. Only a test may add an owned purchase, with {@link #addPurchaseForTest}; a flow
 * for its product then ends with that purchase, as the store delivers a purchase just made.
 * Callbacks are posted to the main looper, as the store library delivers them.
 */
public final class BillingClient {

    private static final List<Purchase> OWNED_PURCHASES = new ArrayList<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is not used here; the real client uses it to bind to the Play Store service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Test-only: makes the stand-in report this purchase (store JSON, see {@link Purchase}) as owned. */
    public static void addPurchaseForTest(String json, String signature) {
        try {
            Purchase purchase = new Purchase(json, signature);
            synchronized (OWNED_PURCHASES) {
                OWNED_PURCHASES.add(purchase);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Purchase JSON is not valid: " + json, e);
        }
    }

    /** Test-only: removes every purchase added with {@link #addPurchaseForTest}. */
    public static void clearPurchasesForTest() {
        synchronized (OWNED_PURCHASES) {
            OWNED_PURCHASES.clear();
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        // Ready turns true at once and setup always reports OK, and onBillingServiceDisconnected
        // is never called; the real client connects asynchronously and can report a setup error or
        // a lost connection.
        ready = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * The params are ignored: every purchase added for test is returned whatever product type is
     * asked, where the real client returns only purchases of that type.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases;
        synchronized (OWNED_PURCHASES) {
            purchases = new ArrayList<>(OWNED_PURCHASES);
        }
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases));
    }

    /**
     * Every id asked gets details, even one that is in no catalog; the real client leaves products
     * it does not know out of the list.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            details.add(new ProductDetails(product.getProductId(), product.getProductType()));
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), details));
    }

    /**
     * The flow "opens" (OK). The listener gets OK with the purchases of the products asked for that
     * a test added with {@link #addPurchaseForTest}; with none, the purchase is not made: USER_CANCELED.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<Purchase> bought = new ArrayList<>();
        synchronized (OWNED_PURCHASES) {
            for (Purchase purchase : OWNED_PURCHASES) {
                for (BillingFlowParams.ProductDetailsParams product : params.getProductDetailsParamsList()) {
                    if (purchase.getProducts().contains(product.getProductDetails().getProductId()) && !bought.contains(purchase)) {
                        bought.add(purchase);
                    }
                }
            }
        }
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(bought.isEmpty()
                ? result(BillingResponseCode.USER_CANCELED, "The purchase was not made")
                : result(BillingResponseCode.OK, ""), bought.isEmpty() ? null : bought));
        return result(BillingResponseCode.OK, "");
    }

    /** Marks the owned purchase with this token acknowledged; ITEM_NOT_OWNED when there is none. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult billingResult = result(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with this token");
        synchronized (OWNED_PURCHASES) {
            for (int i = 0; i < OWNED_PURCHASES.size(); i++) {
                Purchase purchase = OWNED_PURCHASES.get(i);
                if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                    try {
                        JSONObject json = new JSONObject(purchase.getOriginalJson());
                        json.put("acknowledged", true);
                        OWNED_PURCHASES.set(i, new Purchase(json.toString(), purchase.getSignature()));
                        billingResult = result(BillingResponseCode.OK, "");
                    } catch (JSONException e) {
                        billingResult = result(BillingResponseCode.ERROR, e.getMessage());
                    }
                    break;
                }
            }
        }
        BillingResult answer = billingResult;
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(answer));
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    /**
     * Lacks ITEM_UNAVAILABLE (4) and some other codes that the real list has.
     */
    public @interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }
}
