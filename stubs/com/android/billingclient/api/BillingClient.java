/*
 * Stand-in for the billing library's client, whose version with SkuDetails and Purchase.getSku is
 * not served, and for the store behind it, which is not rebuilt. The store is always reachable,
 * knows every product asked for, and sells nothing unless a test itself calls
 * setSellingForTests(true); answers come on the main thread, as the real client's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_NOT_OWNED = 8;
    }

    // Off by default; no app code, start or setting turns it on.
    private static boolean selling = false;

    public static void setSellingForTests(boolean sells) {
        selling = sells;
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<String> unconsumedTokens = new HashSet<>();

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * This stub ignores the context, while the billing library's client uses it to bind to the
     * store's service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    /**
     * This stub returns details for every requested id, while the billing library returns only
     * products the store has set up.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku));
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details));
    }

    /**
     * This stub shows no purchase screen and posts its result at once, whereas the billing library
     * opens the store's purchase flow.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!selling) {
            BillingResult unpaid = new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE,
                    "Nothing was bought: the store sells nothing here");
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(unpaid, null));
            return unpaid;
        }
        String token = UUID.randomUUID().toString();
        unconsumedTokens.add(token);
        List<Purchase> purchases = Collections.singletonList(new Purchase(params.getSkuDetails().getSku(), token));
        BillingResult ok = new BillingResult(BillingResponseCode.OK, "");
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(ok, purchases));
        return ok;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.getPurchaseToken();
        BillingResult result = unconsumedTokens.remove(token)
                ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No unconsumed purchase has this token");
        mainHandler.post(() -> listener.onConsumeResponse(result, token));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, "")));
    }
}
