// Stand-in for Google Play Billing: no Play Store here, so the user is unpaid. Setup succeeds, no
// SKU has details, a billing flow cannot start, and the purchases held are none unless a test adds
// one with addPurchaseForTest. Listeners are called on the main thread, as by the real library.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    private static final String TAG = "BillingClient";
    private static final List<Purchase> heldPurchases = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static synchronized void addPurchaseForTest(Purchase purchase) {
        heldPurchases.add(purchase);
    }

    public static synchronized void clearPurchasesForTest() {
        heldPurchases.clear();
    }

    public void startConnection(final BillingClientStateListener listener) {
        ready = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null);
                    return;
                }
                Log.i(TAG, "No Play Store: no details for " + params.getSkusList());
                listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<SkuDetails>());
            }
        });
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        final List<Purchase> purchases;
        // skuType is ignored in this stub, so every held purchase comes back, while the real
        // library returns only purchases of the type asked for.
        synchronized (BillingClient.class) {
            // The list is copied when the query is made, so a purchase added after this call but
            // before the posted answer runs is not in that answer.
            purchases = new ArrayList<>(heldPurchases);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), new ArrayList<Purchase>());
                    return;
                }
                listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result;
        if (!ready) {
            result = new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        } else {
            // Only details this client returned could be bought, and it returns none.
            Log.i(TAG, "Billing flow refused: " + (params.skuDetails == null ? "no SkuDetails" : "unknown SKU " + params.skuDetails.getSku()));
            result = new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE);
        }
        // The real library reports a flow that cannot start to the purchases listener as well.
        purchasesUpdatedListener.onPurchasesUpdated(result, null);
        return result;
    }

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int ITEM_UNAVAILABLE = 4;
    }

    public static final class Builder {
        /**
         * The context is only checked for null in this stub, while the real library uses it to
         * bind to the Play Store service.
         */
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        private Builder(Context context) {
            this.context = context;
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
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled. Enable this by calling 'enablePendingPurchases()' on BillingClientBuilder.");
            }
            return new BillingClient(listener);
        }
    }
}
