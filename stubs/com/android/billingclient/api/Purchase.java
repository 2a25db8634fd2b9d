// Stand-in for Google Play Billing's purchase: no Play Store here, so only a test makes one
// (see BillingClient.addPurchaseForTest).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
    private final String orderId;
    private final ArrayList<String> skus;
    private final long purchaseTime;
    private final boolean acknowledged;
    private final boolean autoRenewing;

    /**
     * This stub builds a purchase from plain fields, while the real class is made from the
     * purchase JSON and its signature.
     */
    public Purchase(String orderId, List<String> skus, long purchaseTime, boolean acknowledged, boolean autoRenewing) {
        this.orderId = orderId;
        this.skus = new ArrayList<>(skus);
        this.purchaseTime = purchaseTime;
        this.acknowledged = acknowledged;
        this.autoRenewing = autoRenewing;
    }

    public String getOrderId() {
        return orderId;
    }

    public ArrayList<String> getSkus() {
        return new ArrayList<>(skus);
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    @Override
    public String toString() {
        return "Purchase " + orderId + " " + skus;
    }
}
